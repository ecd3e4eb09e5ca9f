package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AbstractClientCredentialInputs;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-credentials variant of the SharePoint connected system. The test connection checks the
 * required fields locally before any call goes to the authenticator.
 */
@TemplateId(name = "SharePointClientCredentials")
public class SharePointClientCredentialsConnectedSystem implements TestableConnectedSystemTemplate {

  public static final String EMPTY_SINGULAR_TITLE = "error.emptySingular.title";
  private final ClientCredentialsAuthenticator clientCredentialsAuthenticator;
  static final String INSTRUCTIONS_KEY = "instructions";
  static final String WARNING_KEY = "warning";

  /**
   * Uses the given authenticator as is, so no HTTP client or response parser is built here.
   */
  public SharePointClientCredentialsConnectedSystem(ClientCredentialsAuthenticator clientCredentialsAuthenticator) {
    this.clientCredentialsAuthenticator = clientCredentialsAuthenticator;
  }

  /**
   * Builds the authenticator so that a size-limited HTTP client is created from whatever proxy
   * configuration the authenticator passes in.
   */
  public SharePointClientCredentialsConnectedSystem() {
    clientCredentialsAuthenticator = new ClientCredentialsAuthenticator(
            proxyConfigurationData -> new SizeLimitedInternalHttpClient(
                    ProxyDataConverter.convert(proxyConfigurationData)),
            new ResponseParser()
    );
  }

  /**
   * Defines the connected system properties that will be shown on the connected system admin console page.
   *
   * @param configDescriptor the current state of properties as configured by a user to create a connected system
   * @param updatedProperty  the properties that have changed since the last checkpoint
   * @param executionContext the context that will used to pass information when the plugin is run
   * @return the properties that should be displayed on the connected system admin console page
   */
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor,
      PropertyPath updatedProperty, ExecutionContext executionContext) {
    // Reads from the client-credentials bundle (resources_cc). assertFieldsAreProvided reads the
    // label keys from SharePointLocalizer instead, so those keys must exist in both bundles.
    SharePointClientCredentialsLocalizer localizer = new SharePointClientCredentialsLocalizer(executionContext.getDesignerLocale());

    LocalTypeDescriptor rootType = LocalTypeDescriptor.builder()
        .name("RootType")
        .properties(
            new PropertyDescriptor[]{
                // TextPropertyDescriptors use the key "instructions" to show the text they contain at the top of the connected system admin console page as instructions
                TextPropertyDescriptor.builder()
                    .key(INSTRUCTIONS_KEY)
                    .isReadOnly(true)
                    .build(),
                // TextPropertyDescriptors use the key "warning" to show the text they contain at the bottom of the connected system admin console page
                TextPropertyDescriptor.builder()
                    .key(WARNING_KEY)
                    .isReadOnly(true)
                    .build(),
                // The remaining properties are the values the user provides when configuring their connected system
                TextPropertyDescriptor.builder()
                    .key("instanceUrl")
                    .label(localizer.getText("connectedSystem.instanceUrl.label"))
                    .placeholder("https://yourInstance.sharepoint.com")
                    .isImportCustomizable(true)
                    .isRequired(true)
                    .build(),
                TextPropertyDescriptor.builder()
                    .key("applicationId")
                    .label(localizer.getText("connectedSystem.applicationId.label"))
                    .instructionText(localizer.getText("connectedSystem.applicationId.instructions"))
                    .isImportCustomizable(true)
                    .isRequired(true)
                    .build(),
                EncryptedTextPropertyDescriptor.builder()
                        .key("clientSecret")
                        .label(localizer.getText("connectedSystem.clientSecret.label"))
                        .instructionText(localizer.getText("connectedSystem.clientSecret.instructions"))
                        .isImportCustomizable(true)
                        .isRequired(true)
                        .build(),
                TextPropertyDescriptor.builder()
                        .key("directoryId")
                        .label(localizer.getText("connectedSystem.directoryId.label"))
                        .instructionText(localizer.getText("connectedSystem.directoryId.instructions"))
                        .isImportCustomizable(true)
                        .isRequired(true)
                        .build()
            }).build();

    // A null descriptor means nothing has been configured yet, so defaults are generated.
    // Otherwise the stored values are carried into a state rebuilt from rootType.
    PropertyState state;
    if (configDescriptor == null) {
      StateGenerator stateGenerator = new StateGenerator(rootType);
      state = stateGenerator.generateDefaultState(rootType);
    } else {
      StateGenerator stateGenerator = new StateGenerator(rootType);
      state = stateGenerator.generateFromExistingState(rootType, configDescriptor.getRootState());
    }
    // Set on every call, after the state is built, so stored values are overwritten and the texts
    // always follow the current designer locale.
    state.setValueAtPath(new PropertyPath(INSTRUCTIONS_KEY)
            , localizer.getText("connectedSystem.instructions.instructions"));

    state.setValueAtPath(new PropertyPath(WARNING_KEY)
            , localizer.getText("connectedSystem.warning.message"));

    return ConfigurationDescriptor.builder()
        .withState(state)
        .withType(rootType)
        .build();
  }

  /**
   * Defines what should happen when a user clicks the "Test Connection" button on the connected system admin console page.
   * If the template does not implement the TestableConnectedSystemTemplate interface, then no "Test Connection" button will be shown.
   *
   * @param configDescriptor     the current state of properties as configured by a user in the connected system admin console page
   * @param executionContext     the context that will used to pass information when the plugin is run
   * @return the result of the connection test, will be a success if the test connection was successful or a failure if there is an
   *         issue
   */
  public TestConnectionResult testConnection(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {

    AbstractClientCredentialInputs inputs = ClientCredentialsInputs.fromConnectedSystem(configDescriptor, executionContext);

    // Runs before validateCredentials so that no credential check is attempted while a required
    // field is missing.
    TestConnectionResult assertFieldsPresent = assertFieldsAreProvided(inputs, executionContext);

    if(!assertFieldsPresent.isSuccess()) {
      return assertFieldsPresent;
    }

    AuthorizationResponse<IntegrationError> authResponse = clientCredentialsAuthenticator.validateCredentials(inputs, executionContext);

    if (authResponse.isSuccess()) {
      return TestConnectionResult.success();
    }
    // The lines are title, message, then detail only if it is non-empty. With a null detail the
    // result is "title\nmessage".
    IntegrationError designError = authResponse.getDesignError();
    List<String> errorList = new ArrayList<>();
    errorList.add(designError.getTitle());
    errorList.add(designError.getMessage());
    String detail = designError.getDetail();
    if (detail != null && !detail.isEmpty()) {
      errorList.add(detail);
    }
    String errorResponse = String.join("\n", errorList);
    return TestConnectionResult.error(errorResponse);
  }

  /**
   * Collects one localized message per missing field, so all gaps are reported together rather
   * than stopping at the first. The order is instance URL, application ID, directory ID, client
   * secret.
   */
  private TestConnectionResult assertFieldsAreProvided(AbstractClientCredentialInputs inputs,
                                                       ExecutionContext executionContext) {
    SharePointLocalizer localizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    List<String> missingFields = new ArrayList<>();
    // For these three fields only null counts as missing, so an empty string passes this check.
    if (inputs.getInstanceUrl() == null) {
      missingFields.add(localizer.getText(EMPTY_SINGULAR_TITLE,
              localizer.getText("connectedSystem.instanceUrl.label")));
    }
    if (inputs.getApplicationId() == null) {
      missingFields.add(localizer.getText(EMPTY_SINGULAR_TITLE,
              localizer.getText("connectedSystem.applicationId.label")));
    }
    if (inputs.getDirectoryId() == null) {
      missingFields.add(localizer.getText(EMPTY_SINGULAR_TITLE,
              localizer.getText("connectedSystem.directoryId.label")));
    }
    // The secret counts as missing when it is either null or empty.
    if(inputs.getClientSecret() == null || inputs.getClientSecret().isEmpty()) {
      missingFields.add(localizer.getText(EMPTY_SINGULAR_TITLE,
              localizer.getText("connectedSystem.clientSecret.label")));
    }
    if(missingFields.isEmpty()) {
      return TestConnectionResult.success();
    }
    return TestConnectionResult.error(missingFields);
  }
}
