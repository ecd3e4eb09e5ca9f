package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.docusign.DocuSignClient;
import com.talsatra.connectedsystems.templates.docusign.executor.ListEnvelopesExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ListEnvelopesConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.testharness.DocuSignMockedListEnvelopesIntegrationTemplateFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * This is a class for ListEnvelopesIntegration template. It lists the envelopes of the account
 * that match the filters, given as a query string such as "from_date=2024-01-01&amp;status=sent".
 */
@TemplateId(name = "ListEnvelopesIntegration")
@IntegrationTemplateTestHarness(DocuSignMockedListEnvelopesIntegrationTemplateFactory.class)
public class ListEnvelopesIntegration extends DocuSignIntegrationTemplate {

  private final DocuSignClient<ListEnvelopesConfigurationData, ListEnvelopesExecutor> docuSignClient;

  public ListEnvelopesIntegration() {
    docuSignClient = new DocuSignClient<>(ListEnvelopesExecutor::create);
  }

  /**
   * @param localizerFactory      constructor for local testing
   * @param httpClientFactory     constructor for local testing
   * @param docuSignClient        constructor for local testing
   * @param integrationTemplateHandlerFactory constructor for local testing
   */
  @VisibleForTesting
  public ListEnvelopesIntegration(
      final Function<Locale, Localizer> localizerFactory,
      final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final DocuSignClient<ListEnvelopesConfigurationData, ListEnvelopesExecutor> docuSignClient,
      final DocuSignIntegrationTemplateHandlerFactory integrationTemplateHandlerFactory) {
    super(httpClientFactory, localizerFactory, integrationTemplateHandlerFactory);
    this.docuSignClient = docuSignClient;
  }

  /**
   * @param localizer A {@link Localizer} that is scoped to the given {@link Locale}
   * @return {@link PropertyDescriptor} list
   */
  @Override
  protected PropertyDescriptor[] getPropertyDescriptors(final Localizer localizer) {
    return new PropertyDescriptor[] {getFiltersDescriptor(localizer)};
  }

  private TextPropertyDescriptor getFiltersDescriptor(final Localizer localizer) {
    // The key must match the one read in executeIntegration.
    return textProperty("filters")
        .label(localizer.getText("listEnvelopesIntegration.filters.label"))
        .instructionText(localizer.getText("listEnvelopesIntegration.filters.instructions"))
        .placeholder("from_date=2024-01-01&status=sent")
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
      final ExecutionContext executionContext) {
    final ListEnvelopesConfigurationData configurationData = new ListEnvelopesConfigurationData(
        integrationConfiguration.getValue("filters"), getAuthenticatorInput(connectedSystemConfiguration));
    return docuSignClient.executeIntegrationOperation(httpClientFactory, executionContext, configurationData);
  }
}
