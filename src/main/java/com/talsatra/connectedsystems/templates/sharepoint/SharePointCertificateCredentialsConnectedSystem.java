/*
 * Defines the designer form for a certificate-authorized SharePoint connection and tests it.
 * getConfigurationDescriptor builds the field layout with localized labels and rebuilds state from
 * any prior values. testConnection reads the inputs from that descriptor, reports every missing
 * field in one result, and only then asks the authenticator to validate the credentials,
 * flattening a failure into newline-joined text. All user-facing text comes from a designer-locale
 * localizer whose keys are assembled from the field key constants.
 */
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
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds.CertificateCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds.CertificateCredentialsInput;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Connected System Template for the SharePoint Client Credentials Authorization Certificate
 * Integration which allows users to create connected systems authorized by Microsoft Client
 * Credentials using the Certificate Signing process to retrieve the access token
 */
@TemplateId(name = "SharePointClientCredentialsCertificate")
public class SharePointCertificateCredentialsConnectedSystem implements TestableConnectedSystemTemplate {

  /**
   * Field keys serve as property keys in the descriptor and as the middle part of localization
   * keys, e.g. "connectedSystem.instanceUrl.label", so renaming one means updating the text bundle
   * too.
   */
  public static final String APPLICATION_ID_KEY = "applicationId";
  public static final String DIRECTORY_ID_KEY = "directoryId";
  public static final String INSTANCE_URL_KEY = "instanceUrl";
  public static final String THUMBPRINT_KEY = "thumbprint";
  public static final String PASSWORD_KEY = "password";
  public static final String PRIVATE_KEY = "privateKey";
  /**
   * Contains one %s slot for String.format.
   */
  public static final String TOKEN_URL_TEMPLATE = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";

  // Keys for directly accessing localization strings
  private static final String CONN_SYS_KEY = "connectedSystem";
  /**
   * Serves both as a property key and as the last part of instruction keys, so the read-only
   * block's own text lives at "connectedSystem.instructions.instructions".
   */
  private static final String INSTRUCTIONS_KEY = "instructions";
  private static final String LABEL_KEY = "label";
  /**
   * Joins key parts, e.g. "connectedSystem", "applicationId" and "instructions" become
   * "connectedSystem.applicationId.instructions".
   */
  private static final String KEY_DELIMITER = ".";

  /**
   * Performs the credential check in testConnection; injected through the first constructor or
   * built from default parts.
   */
  private final CertificateCredentialsAuthenticator authenticator;

  public SharePointCertificateCredentialsConnectedSystem(final CertificateCredentialsAuthenticator certificateCredentialsAuthenticator) {
    this.authenticator = certificateCredentialsAuthenticator;
  }

  /**
   * Default constructor for the SharePoint Connected System Template.
   */
  public SharePointCertificateCredentialsConnectedSystem() {
    // The authenticator receives a function rather than a client, so it can create a size-limited
    // HTTP client from whatever proxy data it supplies, converted through ProxyDataConverter.
    this.authenticator = new CertificateCredentialsAuthenticator(
        proxyConfigurationData -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData)),
        new ResponseParser());
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
    // Texts use the designer locale, not the execution locale.
    final SharePointCertificateCredentialsLocalizer localizer = new SharePointCertificateCredentialsLocalizer(executionContext.getDesignerLocale());

    // The password is optional in the form; testConnection demands it only when the private key is
    // encrypted.
    final LocalTypeDescriptor rootType = LocalTypeDescriptor.builder()
        .name("RootType")
        .properties(new PropertyDescriptor[]{
            TextPropertyDescriptor.builder()
                .key(INSTRUCTIONS_KEY)
                .isReadOnly(true)
                .build(),
            TextPropertyDescriptor.builder()
                .key(INSTANCE_URL_KEY)
                .label(getLabelText(INSTANCE_URL_KEY, localizer))
                .placeholder("https://yourInstance.sharepoint.com")
                .isImportCustomizable(true)
                .isRequired(true)
                .build(),
            TextPropertyDescriptor.builder()
                .key(APPLICATION_ID_KEY)
                .label(getLabelText(APPLICATION_ID_KEY, localizer))
                .instructionText(getInstructionText(APPLICATION_ID_KEY, localizer))
                .isImportCustomizable(true)
                .isRequired(true)
                .build(),
            TextPropertyDescriptor.builder()
                .key(DIRECTORY_ID_KEY)
                .label(getLabelText(DIRECTORY_ID_KEY, localizer))
                .instructionText(getInstructionText(DIRECTORY_ID_KEY, localizer))
                .isImportCustomizable(true)
                .isRequired(true)
                .build(),
            EncryptedTextPropertyDescriptor.builder()
                .key(PRIVATE_KEY)
                .label(getLabelText(PRIVATE_KEY, localizer))
                .instructionText(getInstructionText(PRIVATE_KEY, localizer))
                .isImportCustomizable(true)
                .isRequired(true)
                .build(),
            EncryptedTextPropertyDescriptor.builder()
                .key(PASSWORD_KEY)
                .label(getLabelText(PASSWORD_KEY, localizer))
                .instructionText(getInstructionText(PASSWORD_KEY, localizer))
                .isImportCustomizable(true)
                .isRequired(false)
                .build(),
            TextPropertyDescriptor.builder()
                .key(THUMBPRINT_KEY)
                .label(getLabelText(THUMBPRINT_KEY, localizer))
                .instructionText(getInstructionText(THUMBPRINT_KEY, localizer))
                .isImportCustomizable(true)
                .isRequired(true)
                .build(),
        })
        .build();
    final StateGenerator stateGenerator = new StateGenerator(rootType);
    // A null descriptor means no earlier state, so defaults are generated; otherwise values
    // already entered carry over into the rebuilt type.
    final PropertyState state = configDescriptor == null ? stateGenerator.generateDefaultState(rootType) : stateGenerator.generateFromExistingState(rootType,
        configDescriptor.getRootState());
    // Set after state generation so the read-only instructions always hold fresh localized text,
    // overriding any stored value.
    state.setValueAtPath(new PropertyPath(INSTRUCTIONS_KEY),
        localizer.getText(String.join(KEY_DELIMITER, CONN_SYS_KEY, INSTRUCTIONS_KEY, INSTRUCTIONS_KEY)));

    return ConfigurationDescriptor.builder()
        .withState(state)
        .withType(rootType)
        .build();
  }

  /**
   * Checks that the required fields are provided, then attempts to authenticate with the supplied
   * certificate credentials
   */
  @Override
  public TestConnectionResult testConnection(final ConfigurationDescriptor configDescriptor, final ExecutionContext executionContext) {

    final AbstractClientCredentialInputs inputs = CertificateCredentialsInput.fromConnectedSystem(configDescriptor, executionContext);

    // Field checks run first so the authenticator is never called with missing values; a failure
    // here is returned unchanged.
    final TestConnectionResult assertFieldsPresent = assertFieldsAreProvided(inputs, executionContext);

    if (!assertFieldsPresent.isSuccess()) {
      return assertFieldsPresent;
    }

    final AuthorizationResponse<IntegrationError> authResponse = authenticator.validateCredentials(inputs, executionContext);

    if (authResponse.isSuccess()) {
      return TestConnectionResult.success();
    } else {
      // Only the design error is shown; its parts are joined with newlines, e.g. title "T",
      // message "M" and a null or empty detail give "T\nM".
      final IntegrationError designError = authResponse.getDesignError();
      List<String> errorList = new ArrayList<>();
      errorList.add(designError.getTitle());
      errorList.add(designError.getMessage());
      String detail = designError.getDetail();

      // Only include error details when available
      if (detail != null && !detail.isEmpty()) {
        errorList.add(detail);
      }
      String errorResponse = String.join("\n", errorList);

      return TestConnectionResult.error(errorResponse);
    }
  }

  /**
   * Collects every missing-field message rather than stopping at the first, in a fixed order:
   * instance URL, application ID, directory ID, private key, password, thumbprint.
   */
  private TestConnectionResult assertFieldsAreProvided(final AbstractClientCredentialInputs inputs, final ExecutionContext executionContext) {
    final SharePointCertificateCredentialsLocalizer localizer = new SharePointCertificateCredentialsLocalizer(executionContext.getDesignerLocale());
    final List<String> missingFields = new ArrayList<>();

    if (Strings.isNullOrEmpty(inputs.getInstanceUrl())) {
      missingFields.add(getEmptyFieldErrorTitle(INSTANCE_URL_KEY, localizer));
    }

    if (Strings.isNullOrEmpty(inputs.getApplicationId())) {
      missingFields.add(getEmptyFieldErrorTitle(APPLICATION_ID_KEY, localizer));

    }

    if (Strings.isNullOrEmpty(inputs.getDirectoryId())) {
      missingFields.add(getEmptyFieldErrorTitle(DIRECTORY_ID_KEY, localizer));
    }

    if (Strings.isNullOrEmpty(inputs.getPrivateKey())) {
      missingFields.add(getEmptyFieldErrorTitle(PRIVATE_KEY, localizer));
    }

    // An empty key yields only the empty-key message, since isPasswordRequired is false for it; a
    // key containing "BEGIN ENCRYPTED" with no password adds the password message.
    if (isPasswordRequired(inputs.getPrivateKey()) && Strings.isNullOrEmpty(inputs.getPassword())) {
      missingFields.add(localizer.getText("error.passwordRequired.title"));
    }

    if (Strings.isNullOrEmpty(inputs.getThumbprint())) {
      missingFields.add(getEmptyFieldErrorTitle(THUMBPRINT_KEY, localizer));
    }

    if (missingFields.isEmpty()) {
      return TestConnectionResult.success();
    } else {
      // The list form passes each message separately rather than joined into one string.
      return TestConnectionResult.error(missingFields);
    }
  }

  private static String getLabelText(final String fieldName, final SharePointCertificateCredentialsLocalizer localizer) {
    return localizer.getText(String.join(KEY_DELIMITER, CONN_SYS_KEY, fieldName, LABEL_KEY));
  }

  private static String getInstructionText(final String fieldName, final SharePointCertificateCredentialsLocalizer localizer) {
    return localizer.getText(String.join(KEY_DELIMITER, CONN_SYS_KEY, fieldName, INSTRUCTIONS_KEY));
  }

  private static String getEmptyFieldErrorTitle(final String fieldName, final SharePointCertificateCredentialsLocalizer localizer) {
    // Fills the field's localized label into a generic empty-field message, e.g. the text at
    // "connectedSystem.thumbprint.label" for the thumbprint.
    return localizer.getText("error.emptySingular.title", getLabelText(fieldName, localizer));
  }

  private static boolean isPasswordRequired(final String privateKey) {
    // Treats the key as encrypted only by the marker text "BEGIN ENCRYPTED" within it, as in an
    // encrypted PEM header; null or empty means no password is needed.
    return !Strings.isNullOrEmpty(privateKey) && privateKey.contains("BEGIN ENCRYPTED");
  }
}
