/*
 * Defines the connected-system template that shows the designer four settings (instance URL,
 * application ID, directory ID and an encrypted client secret) and tests them. getConfiguration
 * builds the localized property list. testConnection first turns the stored configuration into
 * client-credential inputs and reports every missing field at once, without any outbound call.
 * Only when all four values are present does it ask the authenticator to validate the credentials,
 * and a failure is flattened into a single newline-joined message. The authenticator is either
 * passed in or built with a size-limited HTTP client created from the proxy settings and a
 * response parser.
 */
package com.talsatra.connectedsystems.templates.dynamics;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.dynamics.authenticator.DynamicsClientCredentialAuthenticator;
import com.talsatra.connectedsystems.templates.dynamics.authenticator.DynamicsClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * This Connected System is responsible for exposing all the configuration properties to the Talsatra
 * administrator and storing the data in an {@link DynamicsClientCredentialsConnectedSystem} object.
 */
@TemplateId(name = "DynamicsClientCredentialsConnectedSystem")
public class DynamicsClientCredentialsConnectedSystem extends SimpleTestableConnectedSystemTemplate {

  // Dynamics instance URL
  public static final String DOMAIN_URL_KEY = "instanceUrl";
  // Dynamics application ID
  public static final String APPLICATION_ID_KEY = "applicationId";
  // Dynamics client secret
  public static final String CLIENT_SECRET_KEY = "clientSecret";
  // Dynamics directory ID
  public static final String DIRECTORY_ID_KEY = "directoryId";
  //  Dynamics organization url
  private static final String DOMAIN_URL_PLACEHOLDER = "https://company-name.crm.dynamics.com";
  /**
   * Set once at construction and used by every connection test on this instance.
   */
  private final DynamicsClientCredentialAuthenticator clientCredentialsAuthenticator;

  /**
   * Accepts a ready-made authenticator, so connection tests use whatever validation that instance
   * performs.
   */
  public DynamicsClientCredentialsConnectedSystem(DynamicsClientCredentialAuthenticator clientCredentialsAuthenticator) {
    this.clientCredentialsAuthenticator = clientCredentialsAuthenticator;
  }

  /**
   * Builds the default authenticator, whose client factory converts each proxy configuration and
   * wraps it in a new SizeLimitedInternalHttpClient.
   */
  public DynamicsClientCredentialsConnectedSystem() {
    this.clientCredentialsAuthenticator = new DynamicsClientCredentialAuthenticator(
        proxyConfigurationData ->
            new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData)),
        new ResponseParser());
  }

  /**
   * This method is used to retrieve the configurations for integrations to access resources in the
   * external system.
   */
  @Override
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      ExecutionContext executionContext) {
    // Uses the designer's locale, so labels and instructions appear in the designer's language.
    var localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());
    // Keys here are the same constants that checkMissingFields reads back. The client secret is
    // the only encrypted property and the only one not marked import-customizable.
    return integrationConfiguration.setProperties(
        textProperty(DOMAIN_URL_KEY).label(localizer.getText("connectedsystem.domain.label"))
            .placeholder(DOMAIN_URL_PLACEHOLDER).isRequired(true).isImportCustomizable(true).build(),
        textProperty(APPLICATION_ID_KEY).label(localizer.getText("connectedsystem.applicationId.label")).
            instructionText(localizer.getText("connectedsystem.applicationId.instructions")).isRequired(true).
            isImportCustomizable(true).build(),
        textProperty(DIRECTORY_ID_KEY).label(localizer.getText("connectedsystem.directoryId.label")).
            instructionText(localizer.getText("connectedsystem.directoryId.instructions")).isRequired(true).
            isImportCustomizable(true).build(),
        encryptedTextProperty(CLIENT_SECRET_KEY).label(localizer.getText("connectedsystem.clientSecret.label")).
            instructionText(localizer.getText("connectedsystem.clientSecret.instructions")).isRequired(true)
            .build()
    );
  }

  /**
   * This method is called when "Test Connection" button is clicked. It
   * should test the given configuration in the external system and return the result(s) wrapped in
   * a {@link TestConnectionResult} object
   */
  @Override
  protected TestConnectionResult testConnection(SimpleConfiguration integrationConfiguration,
      ExecutionContext executionContext) {
    var dynamicsClientCredentialsInputs = DynamicsClientCredentialsInputs.fromConnectedSystem(
        integrationConfiguration.toConfiguration(), executionContext);
    // Collects all empty fields in one pass, so the user sees every missing value together rather
    // than one per test.
    List<String> errorList = checkMissingFields(executionContext, dynamicsClientCredentialsInputs);
    // A non-empty list ends the test here, and the authenticator is never called with incomplete
    // inputs.
    if (errorList != null && !errorList.isEmpty()) {
      return TestConnectionResult.error(errorList);
    }
    // Reaches this point only when all four values are present.
    AuthorizationResponse<IntegrationError> authResponse = clientCredentialsAuthenticator.validateCredentials(
        dynamicsClientCredentialsInputs, executionContext);
    if (authResponse.isSuccess()) {
      return TestConnectionResult.success();
    }

    // A failed validation is reported as one string built from the authenticator's design error.
    return TestConnectionResult.error(generateErrorResponse(authResponse));
  }

  private String generateErrorResponse(
      AuthorizationResponse<IntegrationError> authResponse) {
    // The title and message are always included. The detail is added only when it is non-null and
    // non-empty, so a detail of "" with title "T" and message "M" gives "T\nM".
    IntegrationError designError = authResponse.getDesignError();
    List<String> errorList = new ArrayList<>();
    errorList.add(designError.getTitle());
    errorList.add(designError.getMessage());
    var detail = designError.getDetail();
    if (detail != null && !detail.isEmpty()) {
      errorList.add(detail);
    }
    return String.join("\n", errorList);
  }

  /**
   * Checks are made in a fixed order (domain, application ID, secret, directory), and the messages
   * keep that order. The method returns an empty list, never null, when nothing is missing.
   */
  private List<String> checkMissingFields(ExecutionContext executionContext,
      ClientCredentialsInputs clientCredentialsInputs) {
    Localizer designerLocalizer = new DynamicsLocalizer(executionContext.getDesignerLocale());
    List<String> errorList = new ArrayList<>();
    if (clientCredentialsInputs.isValueEmpty(DOMAIN_URL_KEY)) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.dynamicsDomainRequired"));
    }
    if (clientCredentialsInputs.isValueEmpty(APPLICATION_ID_KEY)) {
      errorList.add(
          designerLocalizer.getText("connectedsystem.validationError.applicationIdRequired"));
    }
    if (clientCredentialsInputs.isValueEmpty(CLIENT_SECRET_KEY)) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.clientSecretRequired"));
    }
    if (clientCredentialsInputs.isValueEmpty(DIRECTORY_ID_KEY)) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.directoryIdRequired"));
    }
    return errorList;
  }
}
