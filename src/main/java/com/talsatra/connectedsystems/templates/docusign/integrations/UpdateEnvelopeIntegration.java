package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.docusign.DocuSignClient;
import com.talsatra.connectedsystems.templates.docusign.executor.UpdateEnvelopeExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.UpdateConfigurationData;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * This is a Class for UpdateEnvelopeIntegration template, it can void an existing envelope.
 */
@TemplateId(name = "UpdateEnvelopeIntegration")
public class UpdateEnvelopeIntegration extends DocuSignIntegrationTemplate {

  /**
   * Set once per instance, either from UpdateEnvelopeExecutor::create or injected for tests.
   */
  private final DocuSignClient<UpdateConfigurationData, UpdateEnvelopeExecutor> docuSignClient;

  @SuppressWarnings("unused")
  public UpdateEnvelopeIntegration() {
    // The parent's no-argument constructor supplies the HTTP client and localizer factories.
    docuSignClient = new DocuSignClient<>(UpdateEnvelopeExecutor::create);
  }

  /**
   * @param httpClientFactory     constructor for local testing
   * @param localizerFactory      constructor for local testing
   * @param docuSignClient        constructor for local testing
   * @param integrationTemplateHandlerFactory constructor for local testing
   */
  @VisibleForTesting
  public UpdateEnvelopeIntegration(
      final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final DocuSignClient<UpdateConfigurationData, UpdateEnvelopeExecutor> docuSignClient,
      final Function<Locale, Localizer> localizerFactory,
      final DocuSignIntegrationTemplateHandlerFactory integrationTemplateHandlerFactory) {
    // Unlike the sibling templates, this constructor takes the client before the localizer
    // factory. Callers must follow this order, while super still gets its arguments in its own
    // order.
    super(httpClientFactory, localizerFactory, integrationTemplateHandlerFactory);
    this.docuSignClient = docuSignClient;
  }

  /**
   * @param localizer A {@link Localizer} that is scoped to the given {@link Locale}
   * @return {@link PropertyDescriptor} list
   */
  @Override
  protected PropertyDescriptor[] getPropertyDescriptors(final Localizer localizer) {
    return new PropertyDescriptor[] {
        getEnvelopeIDProperty(localizer),
        getEnvelopeDefinitionProperty(localizer)
    };
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for envelope id.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getEnvelopeIDProperty(final Localizer localizer) {
    return textProperty("envelopeIDKey")
        .label(localizer.getText("common.integration.envelopeid.label"))
        .isExpressionable(true)
        .isRequired(true)
        .placeholder("93be49ab-afa0-4adf-933c-f752070d71ec")
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for TextPropertyDescriptor for envelope definition.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getEnvelopeDefinitionProperty(final Localizer localizer) {
    // The lowercase "k" in "definitionkey" is intentional and must match the read in
    // executeIntegration. The expression hint and the a!toJson example in the instructions show
    // that the value is expected to be JSON text, here a void request with a reason.
    return textProperty("definitionkey")
        .label(localizer.getText("integration.envelopeDefinition.label"))
        .instructionText(localizer.getText(
            "common.integration.envelopeDefinition.instructions",
            "=a!toJson({ "
                + "status: \"voided\", "
                + "voidedReason: \"The reason for voiding the envelope\""
                + "})"
        ))
        .isExpressionable(true)
        .isRequired(true)
        .displayHint(DisplayHint.EXPRESSION)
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
      final ExecutionContext executionContext) {
    // The definition is passed on as a raw string. Nothing here parses or checks it, so a
    // malformed value only fails further down the call.
    final String definition = integrationConfiguration.getValue("definitionkey");
    final String envelopeID = integrationConfiguration.getValue("envelopeIDKey");
    final UpdateConfigurationData configurationData =
        new UpdateConfigurationData(envelopeID, definition,
            getAuthenticatorInput(connectedSystemConfiguration));
    return docuSignClient.executeIntegrationOperation(
        httpClientFactory, executionContext, configurationData);
  }

}
