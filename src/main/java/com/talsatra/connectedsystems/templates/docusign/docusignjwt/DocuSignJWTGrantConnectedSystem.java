/*
 * Defines the Designer form of the JWT grant connected system and its connection test.
 * getConfiguration builds the localized fields and a two-entry environment dropdown.
 * testConnection reads the saved values back and first reports any empty fields. Only then does it
 * ask the authenticator for a token, turning the designer error into the test's error text. The
 * default constructor gives the authenticator this class's localizer factory, so both localize
 * through the same factory.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignjwt;

import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.DocuSignLocalizer;
import com.talsatra.connectedsystems.templates.docusign.testharness.DocuSignMockedJwtGrantConnectedSystemTemplateFactory;
import com.talsatra.connectedsystems.templates.shared.JWTGrantAuthResponse;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Connected system that signs in to DocuSign by the JWT grant: the plug-in signs a JWT with the
 * integration key's private RSA key and gets a token for the given user, with no sign-in by a
 * person.
 */
@TemplateId(name = "DocuSignJWTGrantConnectedSystem")
@ConnectedSystemTemplateTestHarness(DocuSignMockedJwtGrantConnectedSystemTemplateFactory.class)
public class DocuSignJWTGrantConnectedSystem extends SimpleTestableConnectedSystemTemplate {

  /**
   * Turns the designer locale into a localizer. It is applied on each call, so every request gets
   * text in its own locale.
   */
  private final Function<Locale, Localizer> localizerFactory;
  private final DocuSignJWTGrantAuthenticator docuSignJWTGrantAuthenticator;

  /**
   * Lets tests supply their own authenticator and localizer factory.
   */
  @VisibleForTesting
  public DocuSignJWTGrantConnectedSystem(final DocuSignJWTGrantAuthenticator docuSignJWTGrantAuthenticator,
                                         final Function<Locale, Localizer> localizerFactory) {
    // Both arguments are kept as given; nothing here ties the authenticator to this factory.
    this.docuSignJWTGrantAuthenticator = docuSignJWTGrantAuthenticator;
    this.localizerFactory = localizerFactory;
  }

  public DocuSignJWTGrantConnectedSystem() {
    // Must be assigned first, because the next statement passes this field to the authenticator.
    this.localizerFactory = DocuSignLocalizer::new;
    // Each call gets a size-limited HTTP client built from the execution's converted proxy
    // settings.
    this.docuSignJWTGrantAuthenticator = new DocuSignJWTGrantAuthenticator(
        proxyConfigurationData -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData)),
        localizerFactory);
  }

  /**
   * The label is the localized environment name followed by its URL; the value is the domain of
   * the account server that the token is asked from.
   */
  private static Choice choiceForEnvironment(
      final Localizer localizer, final String environmentName, final String environmentURL, final String value) {
    // For example, a localized name "Development" and a URL u give the label "Development (u)".
    // The value stored is the domain, not the URL.
    return Choice.builder()
        .name(localizer.getText(environmentName) + " (" + environmentURL + ")")
        .value(value)
        .build();
  }

  /**
   * Built anew for each request, so labels follow the designer locale. authInfo is read-only, and
   * its value is set to instruction text after all properties are added, so it shows guidance
   * instead of taking input.
   */
  @Override
  protected SimpleConfiguration getConfiguration(final SimpleConfiguration configuration,
                                                 final ExecutionContext executionContext) {
    Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // Fixed order: development first, then production. ImmutableList keeps the choices from being
    // changed after they are built.
    List<Choice> environmentChoices = ImmutableList.of(
        choiceForEnvironment(localizer, DocuSignConstant.ConnectedSystem.DEVELOPMENT_ENVIRONMENT_KEY,
            DocuSignConstant.URL.DEVELOPMENT_ENVIRONMENT, DocuSignConstant.URL.DEVELOPMENT_DOMAIN),
        choiceForEnvironment(localizer, DocuSignConstant.ConnectedSystem.PRODUCTION_ENVIRONMENT_KEY,
            DocuSignConstant.URL.PRODUCTION_ENVIRONMENT, DocuSignConstant.URL.PRODUCTION_DOMAIN));

    // Property keys must match those read in JWTGrantInputs.fromConnectedSystem.
    return configuration.setProperties(
        textProperty("authInfo")
            .label(localizer.getText("connectedsystem.authInfo.label"))
            .isReadOnly(true)
            .build(),
        textProperty("instanceURL")
            .label(localizer.getText("connectedsystem.instanceURL.label"))
            .isRequired(true)
            .isImportCustomizable(true)
            .placeholder(DocuSignConstant.ConnectedSystem.INSTANCE_URL_PLACEHOLDER)
            .build(),
        textProperty("accountID")
            .label(localizer.getText("connectedsystem.accountID.label"))
            .instructionText(localizer.getText("connectedsystem.accountID.instructions"))
            .isRequired(true)
            .isImportCustomizable(true)
            .build(),
        textProperty("integrationKey")
            .label(localizer.getText("connectedsystem.integrationKey.label"))
            .instructionText(localizer.getText("connectedsystem.integrationKey.instructions"))
            .isRequired(true)
            .isImportCustomizable(true)
            .build(),
        textProperty("userID")
            .label(localizer.getText("connectedsystem.userID.label"))
            .instructionText(localizer.getText("connectedsystem.jwtUserID.instructions"))
            .isRequired(true)
            .isImportCustomizable(true)
            .build(),
        encryptedTextProperty("privateRsaKey")
            .label(localizer.getText("connectedsystem.privateRsaKey.label"))
            .instructionText(localizer.getText("connectedsystem.privateRsaKey.instructions"))
            .isRequired(true)
            .isImportCustomizable(true)
            .build(),
        dropdownProperty("environmentKey", environmentChoices)
            .label(localizer.getText("connectedsystem.environmentKey.label"))
            .placeholder(localizer.getText("connectedsystem.dropdown.placeholder"))
            .isRequired(true)
            .isImportCustomizable(true)
            .build()
    ).setValue("authInfo", localizer.getText("connectedsystem.jwtAuthInfo.instructions"));
  }

  @Override
  protected TestConnectionResult testConnection(final SimpleConfiguration configuration,
                                                final ExecutionContext executionContext) {
    // Missing fields are reported all at once, before any token is asked for.
    JWTGrantInputs inputs = JWTGrantInputs.fromConnectedSystem(configuration);
    // Every missing-field message comes back in one result. For example, empty accountID and
    // userID give two entries, and no token request is made.
    List<String> errorList = checkMissingFields(executionContext, inputs);
    if (!errorList.isEmpty()) {
      return TestConnectionResult.error(errorList);
    }

    // Reached only with all fields filled. The authenticator still runs its own validation and
    // maps any caught failure into an error response.
    JWTGrantAuthResponse<IntegrationError> authResponse =
        docuSignJWTGrantAuthenticator.getAuthResponse(inputs, executionContext);
    if (authResponse.isSuccess()) {
      return TestConnectionResult.success();
    }
    // Only the designer error is shown; the execution error in the response is not used here.
    IntegrationError designError = authResponse.getDesignError();
    List<String> errors = new ArrayList<>();
    errors.add(designError.getTitle());
    errors.add(designError.getMessage());
    // A null or empty detail is skipped, so no blank line is added.
    if (!Strings.isNullOrEmpty(designError.getDetail())) {
      errors.add(designError.getDetail());
    }
    // All parts become one string. A title T, a message M and an empty detail give a single error
    // with T and M on two lines, not two entries.
    return TestConnectionResult.error(String.join("\n", errors));
  }

  /**
   * Returns one localized message per null or empty field, in the order of the form.
   */
  private List<String> checkMissingFields(final ExecutionContext executionContext, final JWTGrantInputs inputs) {
    // Uses the designer locale, like getConfiguration, so the messages match the form's language.
    Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
    List<String> errorList = new ArrayList<>();

    // Strings.isNullOrEmpty treats only null and the empty string as missing, so a value of spaces
    // passes this check.
    if (Strings.isNullOrEmpty(inputs.getInstanceURL())) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.instanceurl"));
    }
    if (Strings.isNullOrEmpty(inputs.getAccountID())) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.accountid"));
    }
    if (Strings.isNullOrEmpty(inputs.getIntegrationKey())) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.integrationkey"));
    }
    if (Strings.isNullOrEmpty(inputs.getUserID())) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.userid"));
    }
    if (Strings.isNullOrEmpty(inputs.getPrivateRsaKey())) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.privatersakey"));
    }
    if (Strings.isNullOrEmpty(inputs.getEnvironment())) {
      errorList.add(designerLocalizer.getText("connectedsystem.validationError.environment"));
    }
    // An empty list means every field has a value.
    return errorList;
  }
}
