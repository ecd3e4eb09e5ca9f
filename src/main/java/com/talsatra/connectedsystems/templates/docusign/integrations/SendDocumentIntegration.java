package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignClient;
import com.talsatra.connectedsystems.templates.docusign.executor.SendDocumentExecutor;
import com.talsatra.connectedsystems.templates.docusign.executor.data.EnvelopeDocument;
import com.talsatra.connectedsystems.templates.docusign.integrations.data.EnvelopeDefinition;
import com.talsatra.connectedsystems.templates.docusign.integrations.data.Recipients;
import com.talsatra.connectedsystems.templates.docusign.integrations.data.Signer;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.io.FilenameUtils;

/**
 * This is a Class for SendDocumentIntegration template, it creates an envelope to send a document
 * to specified recipients.
 */
@TemplateId(name = "SendDocumentIntegration")
public class SendDocumentIntegration extends DocuSignIntegrationTemplate {

  /**
   * Reused as both the signer's recipient ID and the document ID. This works only because each
   * envelope has exactly one signer and one document.
   */
  private static final String DEFAULT_RECIPIENT_ID = "1";
  private final DocuSignClient<EnvelopeDefinition, SendDocumentExecutor> docuSignClient;

  @SuppressWarnings("unused")
  public SendDocumentIntegration() {
    // The parent's no-argument constructor supplies the HTTP client and localizer factories. This
    // one only picks the send executor.
    docuSignClient = new DocuSignClient<>(SendDocumentExecutor::create);
  }

  /**
   * @param httpClientFactory              constructor for local testing
   * @param localizerFactory               constructor for local testing
   * @param docuSignClient                 constructor for local testing
   * @param documentIntegrationHandler     constructor for local testing
   */
  @VisibleForTesting
  public SendDocumentIntegration(
      final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      final Function<Locale, Localizer> localizerFactory,
      final DocuSignClient<EnvelopeDefinition, SendDocumentExecutor> docuSignClient,
      final DocuSignIntegrationTemplateHandlerFactory documentIntegrationHandler) {
    super(httpClientFactory, localizerFactory, documentIntegrationHandler);
    this.docuSignClient = docuSignClient;
  }

  /**
   * @param localizer A {@link Localizer} that is scoped to the given {@link Locale}
   * @return {@link PropertyDescriptor} list
   */
  @Override
  protected PropertyDescriptor[] getPropertyDescriptors(final Localizer localizer) {
    // The array order is the designer field order. "name" and "recipientEmail" are not read in
    // this class. They can reach the request only through Signer.from, which receives the whole
    // configuration, so renaming a key means changing it there too.
    return new PropertyDescriptor[] {
        getSignerEmailPropertyDescriptor(localizer),
        getSignerNamePropertyDescriptor(localizer),
        getEmailSubjectPropertyDescriptor(localizer),
        getMessagePropertyDescriptor(localizer),
        getDocumentDescriptor(localizer)
    };
  }

  /**
   * It defines {@link PropertyDescriptor} for name of the signer.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor} return TextPropertyDescriptor for name of the signer.
   */
  private TextPropertyDescriptor getSignerNamePropertyDescriptor(final Localizer localizer) {
    return textProperty("name")
        .label(localizer.getText("sendDocumentIntegration.signer.name.label"))
        .placeholder("John Doe")
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for email address of the signer.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getSignerEmailPropertyDescriptor(final Localizer localizer) {
    return textProperty("recipientEmail")
        .label(localizer.getText("sendDocumentIntegration.signer.email.label"))
        .placeholder("john.doe@example.com")
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for email subject of the envelope.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getEmailSubjectPropertyDescriptor(final Localizer localizer) {
    return textProperty("emailSubject")
        .label(localizer.getText("sendDocumentIntegration.signer.email.subject.label"))
        .isExpressionable(true)
        .isRequired(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for email message body of the envelope.
   * @param localizer     Localizer for human readable property
   * @return {@link TextPropertyDescriptor}
   */
  private TextPropertyDescriptor getMessagePropertyDescriptor(final Localizer localizer) {
    // The only optional field here, so the email blurb set from it may be null.
    return textProperty("message")
        .label(localizer.getText("common.integration.message.label"))
        .isExpressionable(true)
        .build();
  }

  /**
   * It defines {@link PropertyDescriptor} for document descriptor.
   * @param localizer     Localizer for human readable property
   * @return {@link PropertyDescriptor}
   */
  private PropertyDescriptor getDocumentDescriptor(final Localizer localizer) {
    // Required because getEnvelopeDocument dereferences the uploaded document without a null
    // check.
    return documentProperty("envelopeDocument")
        .label(localizer.getText("common.integration.document.label"))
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

    final EnvelopeDefinition definitionData = getEnvelopeDefinitionData(
        getAuthenticatorInput(connectedSystemConfiguration),
        integrationConfiguration);

    return docuSignClient.executeIntegrationOperation(
        httpClientFactory, executionContext, definitionData);

  }

  private EnvelopeDefinition getEnvelopeDefinitionData(
      final DocuSignAuthInputs inputs, final SimpleConfiguration integrationConfiguration) {

    // Signer.from does not get the recipient ID from the configuration here. It is forced to "1"
    // so it lines up with the single signer in the list.
    final Signer signer = Signer.from(integrationConfiguration)
        .setRecipientId(DEFAULT_RECIPIENT_ID);
    final Recipients recipients = new Recipients().setSigners(Arrays.asList(signer));

    final String emailSubject = integrationConfiguration.getValue("emailSubject");
    final String message = integrationConfiguration.getValue("message");

    final EnvelopeDefinition data = new EnvelopeDefinition();
    data.setEmailSubject(emailSubject);
    data.setEmailBlurb(message);
    data.setInputs(inputs);
    data.setRecipients(recipients);
    // In the DocuSign envelope API, status "sent" sends the envelope as soon as it is created
    // instead of saving it as a draft.
    data.setStatus("sent");

    final EnvelopeDocument envelopeDocument = getEnvelopeDocument(
        integrationConfiguration.getValue("envelopeDocument"));
    // A single-element list; the document ID on this entry is also "1".
    data.setEnvelopeDocuments(Arrays.asList(envelopeDocument));
    return data;
  }

  private EnvelopeDocument getEnvelopeDocument(final Document uploadedDocument) {

    // Only the last extension is removed, so "contract.final.pdf" becomes "contract.final".
    final String name = FilenameUtils.removeExtension(uploadedDocument.getFileName());
    final String fileExtension = uploadedDocument.getExtension();
    return new EnvelopeDocument()
        .setUploadedDocument(uploadedDocument)
        .setName(name)
        .setFileExtension(fileExtension != null ? fileExtension : "pdf")
        .setDocumentId(DEFAULT_RECIPIENT_ID);
  }

}
