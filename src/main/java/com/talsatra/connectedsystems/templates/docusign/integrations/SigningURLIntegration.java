package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.docusign.DocuSignClient;
import com.talsatra.connectedsystems.templates.docusign.executor.SigningURLExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.SigningURLConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.integrations.data.Signer;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * This is a class for SigningURLIntegration template. It can fetch the signature url.
 */
@TemplateId(name = "SigningURLIntegration")
public class SigningURLIntegration extends DocuSignIntegrationTemplate {

  /**
   * Set once per instance, either from SigningURLExecutor::create or injected for tests.
   */
  private final DocuSignClient<SigningURLConfigurationData, SigningURLExecutor> docuSignClient;

  @SuppressWarnings("unused")
  public SigningURLIntegration() {
    docuSignClient = new DocuSignClient<>(SigningURLExecutor::create);
  }

  /**
   * The parameter order matches RetrieveEnvelopeIntegration and SendDocumentIntegration, but not
   * UpdateEnvelopeIntegration.
   */
  @VisibleForTesting
  public SigningURLIntegration(
      final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final Function<Locale, Localizer> localizerFactory,
      final DocuSignClient<SigningURLConfigurationData, SigningURLExecutor> docuSignClient,
      final DocuSignIntegrationTemplateHandlerFactory integrationTemplateHandlerFactory
  ) {
    super(httpClientFactory, localizerFactory, integrationTemplateHandlerFactory);
    this.docuSignClient = docuSignClient;
  }

  /**
   * @param localizer A {@link Localizer} that is scoped to the given {@link Locale}
   * @return {@link PropertyDescriptor} list
   */
  @Override
  protected PropertyDescriptor[] getPropertyDescriptors(final Localizer localizer) {
    // The array order is the designer field order. Only "envelopeIDKey" is read directly in
    // executeIntegration. The other five values are not read here, and their only route into the
    // request is Signer.from, which receives the whole configuration.
    return new PropertyDescriptor[] {
        getEnvelopeIDProperty(localizer),
        getRecipientNameProperty(localizer),
        getRecipientEmailProperty(localizer),
        getRecipientIDProperty(localizer),
        getClientIDProperty(localizer),
        getReturnUrlProperty(localizer)
    };
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for envelope id.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getEnvelopeIDProperty(final Localizer localizer) {
    // Same key as in the retrieve and update templates, and read back by that exact string in
    // executeIntegration.
    return textProperty("envelopeIDKey")
        .label(localizer.getText("common.integration.envelopeid.label"))
        .placeholder("93be49ab-afa0-4adf-933c-f752070d71ec")
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for Recipient names.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getRecipientNameProperty(final Localizer localizer) {
    return textProperty("recipientName")
        .label(localizer.getText("signingURLIntegration.recipient.name.label"))
        .description(localizer.getText("signingURLIntegration.recipient.name.descriptionText"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for Recipient Emails.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getRecipientEmailProperty(final Localizer localizer) {
    // Same key that SendDocumentIntegration uses for the signer email, since both templates build
    // their Signer through Signer.from.
    return textProperty("recipientEmail")
        .label(localizer.getText("signingURLIntegration.recipient.email.label"))
        .description(localizer.getText("signingURLIntegration.recipient.email.descriptionText"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for Recipient Ids.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getRecipientIDProperty(final Localizer localizer) {
    // Unlike SendDocumentIntegration, the recipient ID here comes from the user and is not forced
    // to a fixed value.
    return textProperty("recipientID")
        .label(localizer.getText("signingURLIntegration.recipient.id.label"))
        .description(localizer.getText("signingURLIntegration.recipient.id.descriptionText"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for client Ids.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getClientIDProperty(final Localizer localizer) {
    return textProperty("clientID")
        .label(localizer.getText("signingURLIntegration.client.id.label"))
        .description(localizer.getText("signingURLIntegration.client.id.descriptionText"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for return Url.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getReturnUrlProperty(final Localizer localizer) {
    // Required like every other field in this template, so no value here can be left empty in the
    // designer.
    return textProperty("returnURL")
        .label(localizer.getText("signingURLIntegration.returnURL.label"))
        .instructionText(localizer.getText("signingURLIntegration.returnURL.instructionText"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * @param integrationConfiguration Configuration as it is saved on an integration
   * @param connectedSystemConfiguration Configuration as it is saved on the configured Connected
   * System
   * @param executionContext An execution context
   * @return Response data to pass back to Talsatra
   */
  @Override
  public IntegrationResponse executeIntegration(
      final SimpleConfiguration integrationConfiguration,
      final SimpleConfiguration connectedSystemConfiguration,
      final ExecutionContext executionContext
  ) {
    final String envelopeID = integrationConfiguration.getValue("envelopeIDKey");
    // No setRecipientId call follows, so the signer keeps whatever recipient ID Signer.from read.
    final Signer signer = Signer.from(integrationConfiguration);
    // Only the envelope ID, the signer and the auth inputs are carried; any other configuration
    // value has no path to the executor.
    final SigningURLConfigurationData configurationData =
        new SigningURLConfigurationData(envelopeID,
            signer, getAuthenticatorInput(connectedSystemConfiguration));
    return docuSignClient.executeIntegrationOperation(
        httpClientFactory, executionContext, configurationData);
  }

}
