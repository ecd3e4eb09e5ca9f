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
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.executor.HttpRequestExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.RetrieveEnvelopeExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.data.RetrieveConfigurationData;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * This is a class for RetrieveEnvelopeIntegration template. It can fetch the DocuSign Envelope
 * details.
 */
@TemplateId(name = "RetrieveEnvelopeIntegration")
public class RetrieveEnvelopeIntegration extends DocuSignIntegrationTemplate {

  /**
   * Set once per instance: the no-argument constructor builds it from
   * RetrieveEnvelopeExecutor::create, and the test constructor takes it ready-made.
   */
  private final DocuSignClient<ConfigurationData, HttpRequestExecutor> docuSignClient;

  @SuppressWarnings("unused")
  public RetrieveEnvelopeIntegration() {
    // The parent's no-argument constructor runs implicitly here, so httpClientFactory and the
    // other inherited collaborators come from the parent's defaults.
    docuSignClient = new DocuSignClient<>(RetrieveEnvelopeExecutor::create);
  }

  /**
   * @param httpClientFactory     constructor for local testing
   * @param localizerFactory      constructor for local testing
   * @param docuSignClient        constructor for local testing
   * @param integrationTemplateHandlerFactory constructor for local testing
   */
  @VisibleForTesting
  public RetrieveEnvelopeIntegration(
      final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final Function<Locale, Localizer> localizerFactory,
      final DocuSignClient<ConfigurationData, HttpRequestExecutor> docuSignClient,
      final DocuSignIntegrationTemplateHandlerFactory integrationTemplateHandlerFactory) {
    super(httpClientFactory, localizerFactory, integrationTemplateHandlerFactory);
    this.docuSignClient = docuSignClient;
  }

  /**
   * @param localizer A {@link Localizer} that is scoped to the given {@link Locale}
   * @return {@link PropertyDescriptor} list.
   */
  @Override
  protected PropertyDescriptor[] getPropertyDescriptors(final Localizer localizer) {
    // The array order is the order the fields appear in the designer. getEnvelopeIdDescriptor is
    // inherited, and its key has to be "envelopeIDKey" because getConfigurationData reads that
    // key.
    return new PropertyDescriptor[] {
        getEnvelopeIdDescriptor(localizer), getIncludeDescriptor(localizer)
    };
  }

  private TextPropertyDescriptor getIncludeDescriptor(final Localizer localizer) {
    // Not marked required, so "include" can be left blank. The key string must stay equal to the
    // one read in getConfigurationData. The comma list is passed as the argument to the localized
    // instruction, and the placeholder is only an example.
    return textProperty("include")
        .label(localizer.getText("retrieveIntegration.include.label"))
        .isExpressionable(true)
        .instructionText(localizer.getText("retrieveIntegration.include.instruction",
            "custom_fields, documents, attachments, extensions, folders, recipients,"
                + " powerform, tabs, payment_tabs"
        ))
        .placeholder("tabs, recipients, custom_fields")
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

    // The configuration data is rebuilt on every execution from the saved values, so nothing from
    // an earlier run carries over.
    return docuSignClient.executeIntegrationOperation(
        httpClientFactory,
        executionContext,
        getConfigurationData(integrationConfiguration, connectedSystemConfiguration));
  }

  /**
   * @param integrationConfiguration integration configuration
   * @param connectedSystemConfiguration connected system configuration
   * @return Configuration data for the retrieve request.
   */
  public RetrieveConfigurationData getConfigurationData(
      final SimpleConfiguration integrationConfiguration,
      final SimpleConfiguration connectedSystemConfiguration) {

    final String envelopeID = integrationConfiguration.getValue("envelopeIDKey");
    // An empty or null value is passed on unchanged; nothing here validates it against the listed
    // options.
    final String includeParam = integrationConfiguration.getValue("include");
    return new RetrieveConfigurationData(envelopeID,
        getResourceUrl(),
        includeParam,
        getAuthenticatorInput(connectedSystemConfiguration));
  }

  /**
   * Returns the request URL.
   *
   * @return The String request url for the given integration template.
   */
  public String getResourceUrl() {
    // Public so tests can check it. The value is a shared constant, and this class does not change
    // it.
    return DocuSignConstant.URL.RETRIEVE_ENVELOPE_URL;
  }
}
