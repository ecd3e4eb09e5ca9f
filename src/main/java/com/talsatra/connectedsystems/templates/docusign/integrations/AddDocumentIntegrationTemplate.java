package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DocuSignDocument;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.EnvelopeDocumentUtility;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * This class is responsible to handle add document Integration.
 */
public abstract class AddDocumentIntegrationTemplate extends DocuSignIntegrationTemplate {

  AddDocumentIntegrationTemplate() {
  }

  AddDocumentIntegrationTemplate(final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, Function<Locale, Localizer> localizerFactory, DocuSignIntegrationTemplateHandlerFactory docuSignIntegrationTemplateHandlerFactory) {
    super(httpClientFactory, localizerFactory, docuSignIntegrationTemplateHandlerFactory);
  }

  BooleanPropertyDescriptor getMultiDocumentCheckbox(Localizer localizer) {
    // RefreshPolicy.ALWAYS makes toggling this checkbox re-run getConfiguration. That is how the
    // form switches between the single-document and list descriptors.
    return booleanProperty("isListOfDocuments").label(localizer.getText("createEnvelopeIntegration.add.multi.document.label")).displayMode(BooleanDisplayMode.CHECKBOX).isRequired(false).isExpressionable(true).refresh(RefreshPolicy.ALWAYS).build();

  }

  /**
   * This function will return propertyDescriptor(LocalTypeDescriptor) for the Document.
   * @param integrationConfiguration current integration configuration
   * @param localizer localizer for the labels
   * @param isRequired whether the document fields are required
   * @return Requesting Document properties Descriptor
   */
  PropertyDescriptor createEnvelopeDocumentDescriptor(final SimpleConfiguration integrationConfiguration, Localizer localizer, final boolean isRequired) {

    // The same flag drives getDocumentsConfiguration. The shape declared here must match the one
    // read there.
    final boolean isMultiDocumentSelected = this.requireMultiDocument(integrationConfiguration);
    return isMultiDocumentSelected ? this.getDocumentListDescriptor(localizer, isRequired) : this.documentLocalType(localizer, isRequired);

  }

  /**
   * Returns the plugin has multi document selected or not.
   * @param integrationConfiguration current integration configuration
   * @return true if multi document selected, or false for only one document
   */
  private boolean requireMultiDocument(final SimpleConfiguration integrationConfiguration) {
    // An unset or non-Boolean value counts as false, which means single-document mode.
    return Boolean.TRUE.equals(integrationConfiguration.getValue("isListOfDocuments"));
  }

  /**
   * Set PropertyDescriptor for LocalTypeDescriptor
   * @param isRequired whether the document fields are required
   * @return PropertyDescriptor for LocalTypeDescriptor
   */
  private PropertyDescriptor documentLocalType(Localizer localizer, final boolean isRequired) {
    // "envelopeDocument" is the key getDocumentsConfiguration reads in single-document mode.
    final LocalTypeDescriptor documentLocalType = localType("envelopeDocument").properties(this.getDocumentProperties(localizer, isRequired)).build();
    return localTypeProperty(documentLocalType, "envelopeDocument").label(localizer.getText("common.integration.document.label")).build();
  }

  /**
   * Array of ListTypeDescriptors where each item is a LocalTypeDescriptor with property descriptors as defined by
   * Document
   * @param localizer localizer for the labels
   * @param isRequired whether the document fields are required
   * @return PropertyDescriptor with listType
   */
  @VisibleForTesting
  protected PropertyDescriptor getDocumentListDescriptor(Localizer localizer, final boolean isRequired) {
    // Shape: documentList → { documents: [ { documentId, name, talsatraDocument }, ... ] }.
    // getDocumentsConfiguration walks exactly this path.
    final List<PropertyDescriptor> documentProperties = new ArrayList<>();

    final LocalTypeDescriptor documentDescriptor = this.getDocumentLocalTypeDescriptor(this.getDocumentProperties(localizer, isRequired));
    localTypeProperty(documentDescriptor).build();
    // Being expressionable lets the whole list be supplied by an expression instead of entered
    // item by item.
    final ListTypePropertyDescriptor documentListTypeDescriptor = listTypeProperty("documents").itemType(TypeReference.from(documentDescriptor)).isExpressionable(true).build();
    documentProperties.add(documentListTypeDescriptor);

    final LocalTypeDescriptor documentPropertiesWrapper = localType("documentPropertiesWrapper").properties(documentProperties).build();
    // EXPRESSION display means the list is edited as an expression rather than through form
    // fields.
    return localTypeProperty(documentPropertiesWrapper, "documentList").label(localizer.getText("common.integration.document.list.label")).displayHint(DisplayHint.EXPRESSION).build();
  }

  /**
   * Wraps the document properties in a "documentProperties" local type.
   * @param documentProperties properties of one document
   * @return Document Descriptor with documentProperties list
   */
  private LocalTypeDescriptor getDocumentLocalTypeDescriptor(final List<PropertyDescriptor> documentProperties){
     return localType("documentProperties").properties(documentProperties).build();
  }

  /**
   * Define the LocalTypeDescriptor properties, which represents one document in the documentList
   * @param localizer localizer for the labels
   * @param isRequired whether the document fields are required
   * @return list of PropertyDescriptor
   */
  @Override
  public List<PropertyDescriptor> getDocumentProperties(Localizer localizer, final boolean isRequired) {
    // The property keys "documentId", "name" and "talsatraDocument" are the ones getDocumentsData
    // reads, so renaming one here drops that value silently.
    final List<PropertyDescriptor> documentProperties = new ArrayList<>();

    //   Document Id
    documentProperties.add(integerProperty("documentId").label(localizer.getText("common.integration.document.document.id")).placeholder("1").isExpressionable(true).isRequired(isRequired).build());

    //   Document File Name
    documentProperties.add(textProperty("name").label(localizer.getText("common.integration.document.name")).placeholder(localizer.getText("common.integration.document.name.placeholder")).isExpressionable(true).build());

    //  Document Properties text
    documentProperties.add(documentProperty("talsatraDocument").label(localizer.getText("common.integration.document.documentBase64")).isRequired(isRequired).build());

    return documentProperties;
  }

  /**
   * This functions set the document Properties {@link Document} File ID, File Name and {@link Document}
   * to the {@link DocuSignDocument#DocuSignDocument(String, String, Document)} documentList
   * @param integrationConfiguration for retrieving responses
   * @return Document List
   */
  @VisibleForTesting
  public List<DocuSignDocument> getDocumentsConfiguration( final SimpleConfiguration integrationConfiguration) {
    final List<DocuSignDocument> documentsConfiguration = new ArrayList<>();
    if (requireMultiDocument(integrationConfiguration)) {
      // In list mode, a missing or empty documentList gives an empty list rather than an error.
      final Map<String,PropertyState> properties = integrationConfiguration.getValue("documentList");
      if(null == properties || properties.isEmpty()) {
        return documentsConfiguration;
      }
      PropertyState documentsNode = properties.get("documents");

      // Items whose property map is null or empty are skipped, so the result may be shorter than
      // the configured list.
      if (null != documentsNode) {
        List<PropertyState> propertyStateList = documentsNode.getValue();

        propertyStateList.forEach(propertyState -> {
          Map<String,PropertyState> documentProperties = propertyState.getValue();
          Optional<DocuSignDocument> docuSignDocument = getDocumentsData(documentProperties);
          if(docuSignDocument.isPresent()) {
            documentsConfiguration.add(docuSignDocument.get());
          }
        });


      }

    } else {
      // In single-document mode, at most one document is returned. None is returned when the
      // section is empty.
      Optional<DocuSignDocument> docuSignDocument = getDocumentsData(integrationConfiguration.getValue("envelopeDocument"));
      if(docuSignDocument.isPresent()) {
        documentsConfiguration.add(docuSignDocument.get());
      }
    }
    return documentsConfiguration;
  }

  private Optional<DocuSignDocument> getDocumentsData(Map<String,PropertyState> properties) {
    // An absent or empty map means nothing was configured, so no document is created rather than
    // an empty one.
    if(null == properties || properties.isEmpty()) {
      return Optional.empty();
    }
    Optional<Integer> documentID = EnvelopeDocumentUtility.getIntegerPropertyValue(properties, "documentId");

    // A missing ID is passed on as null, and the envelope document builder later defaults it to
    // "1". The name and document may each be null.
    return Optional.of(new DocuSignDocument(documentID.isPresent()? Integer.toString(documentID.get()): null,
        EnvelopeDocumentUtility.getPropertyValue(properties, "name"), EnvelopeDocumentUtility.getPropertyValueAsDocument(properties, "talsatraDocument")));
  }

}
