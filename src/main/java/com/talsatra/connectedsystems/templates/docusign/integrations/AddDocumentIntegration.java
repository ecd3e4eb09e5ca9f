/*
 * Adds documents to an existing DocuSign envelope. getConfiguration builds the designer form: an
 * envelope ID field, the multi-document checkbox, and either one document or a document list, plus
 * any connected-system validation errors. executeIntegration reads the envelope ID and the chosen
 * documents, pairs them with the connected system's authentication input, and passes them to a
 * DocuSignClient that runs an AddDocumentExecutor.
 */
package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templates.docusign.DocuSignClient;
import com.talsatra.connectedsystems.templates.docusign.executor.AddDocumentExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DocumentConfigurationData;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

@TemplateId(name = "AddDocumentIntegration")
public class AddDocumentIntegration extends AddDocumentIntegrationTemplate {

  /**
   * Set from AddDocumentExecutor::create by the no-argument constructor, or injected by the test
   * constructor.
   */
  private final DocuSignClient<DocumentConfigurationData, AddDocumentExecutor> docuSignClient;


  public AddDocumentIntegration() {
    this.docuSignClient = new DocuSignClient<>(AddDocumentExecutor::create);
  }

  /**
   * Lets tests supply their own HTTP client factory, localizer factory, client and handler
   * factory.
   */
  @VisibleForTesting
  public AddDocumentIntegration(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, Function<Locale, Localizer> localizerFactory, DocuSignClient<DocumentConfigurationData, AddDocumentExecutor> docuSignClient, DocuSignIntegrationTemplateHandlerFactory docuSignIntegrationTemplateHandlerFactory) {
    super(httpClientFactory, localizerFactory, docuSignIntegrationTemplateHandlerFactory);
    this.docuSignClient = docuSignClient;
  }

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty, ExecutionContext executionContext) {
    final Localizer loc = this.localizerFactory.apply(executionContext.getDesignerLocale());
    List<String> errorList = this.validateConnectedSystem(connectedSystemConfiguration, executionContext);
    // The document descriptor is required and follows the current isListOfDocuments value, so
    // ticking the box switches the form between one document and a documentList.
    return integrationConfiguration.setProperties(getEnvelopeIdDescriptor(loc), getMultiDocumentCheckbox(loc), createEnvelopeDocumentDescriptor(integrationConfiguration, loc, true)).setErrors(errorList);
  }

  @Override
  protected PropertyDescriptor[] getPropertyDescriptors(Localizer loc) {
    // getConfiguration sets its descriptors directly, so this returns a one-slot array holding
    // null.
    return new PropertyDescriptor[1];
  }

  @Override
  public IntegrationResponse executeIntegration(final SimpleConfiguration integrationConfiguration, final SimpleConfiguration connectedSystemConfiguration, final ExecutionContext executionContext) {
    // getDocumentsConfiguration reads documentList or envelopeDocument, depending on the checkbox,
    // and may return an empty list.
    DocumentConfigurationData configurationData = new DocumentConfigurationData(integrationConfiguration.getValue("envelopeIDKey"), this.getDocumentsConfiguration(integrationConfiguration), getAuthenticatorInput(connectedSystemConfiguration));
    return this.docuSignClient.executeIntegrationOperation(this.httpClientFactory, executionContext, configurationData);
  }


}
