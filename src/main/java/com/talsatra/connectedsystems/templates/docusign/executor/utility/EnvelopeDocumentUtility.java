package com.talsatra.connectedsystems.templates.docusign.executor.utility;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DocuSignDocument;
import com.talsatra.connectedsystems.templates.docusign.executor.data.EnvelopeDocument;
import com.talsatra.connectedsystems.templates.docusign.executor.exception.FileSizeLimitExceededException;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * This class is responsible to construct the list of EnvelopeDocument object for DocuSign application.
 *
 */
public class EnvelopeDocumentUtility {

  public static String getPropertyValue(final Map<String, PropertyState> properties, final String propertyName) {
    final PropertyState propertyState = properties.get(propertyName);
    return propertyState != null ? propertyState.getValue() : null;
  }

  /**
   * Present only when the property exists and its value is non-null.
   */
  public static Optional<Integer> getIntegerPropertyValue(final Map<String, PropertyState> properties, final String propertyName) {
    final PropertyState propertyState = properties.get(propertyName);
    return propertyState != null ? Optional.ofNullable(propertyState.getValue()) : Optional.empty();
  }

  public static Document getPropertyValueAsDocument(final Map<String, PropertyState> properties, final String propertyName) {
    final PropertyState propertyState = properties.get(propertyName);
    return propertyState != null ? propertyState.getValue() : null;
  }

  /**
   * Function will create the EnvelopeDocumentList which can be passed to the DocuSign REST API.
   * <p>
   * Each EnvelopeDocumentList object translate into each documents inside HTTP Request body for DocuSign Rest API.
   *
   * @param document    The Document which need to send to the DocuSign.
   * @param documentID  This is the document Id field.
   * @param documentName Name of the document sent to DocuSign.
   * @return list of documents
   */
  public List<EnvelopeDocument> getDocuments(final String documentID,final String documentName, final Document document) throws IOException, ConnectedSystemBaseException {
    // With no document, a placeholder entry with only the ID and name is still sent. Arrays.asList
    // gives a fixed-size list, so callers cannot add to it.
    final EnvelopeDocument documentToUpload = document != null ? getModel(documentID, documentName,  document) : EnvelopeDocument.emptyDocument(documentID, documentName);
    return Arrays.asList(documentToUpload);
  }

  /**
   * This function will get the DocumentDataList into one list of document.
   * @param documentDataList document data, may be null
   * @return list of documents
   */
  public List<EnvelopeDocument> getDocuments(final List<DocuSignDocument> documentDataList) throws IOException, ConnectedSystemBaseException  {

    final List<EnvelopeDocument> documents = new ArrayList<>();
    // A null list gives an empty, modifiable list rather than null. Output order follows input
    // order.
    if (null == documentDataList) {
      return documents;
    }
    for (final DocuSignDocument documentData : documentDataList) {
      final EnvelopeDocument model =  getModel(documentData.getDocumentID(), documentData.getDocumentName(), documentData.getDocument());
      documents.add(model);
    }
    return documents;
  }

 /**
  * Private function getModel will create the EnvelopeDocument using the Talsatra Document object.
  * @return EnvelopeDocument
  */
private EnvelopeDocument getModel(final String documentID,final String documentName, final Document uploadedDocument) throws IOException, ConnectedSystemBaseException  {

  final EnvelopeDocument modeldocument = new EnvelopeDocument();

  // A null document gives a placeholder entry, so a list item without a file is still sent.
  if (null == uploadedDocument) {
    return EnvelopeDocument.emptyDocument(documentID, documentName);
  }

  // 26214400 bytes is 25 × 1024 × 1024, that is 25 MB. The size is checked before the stream is
  // read, so larger files are rejected without loading them into memory.
  if (uploadedDocument.getFileSize() > 26214400) {

    throw new FileSizeLimitExceededException(uploadedDocument.getFileSize(),26214400);

  }

  // The whole file is read into memory and Base64 grows it by about 4/3, so a 25 MB file becomes a
  // string of about 33.3 MB.
  final String documentAsBase64 = this.getDocumentAsBase64(uploadedDocument);
  modeldocument.setDocumentBase64(documentAsBase64);
  modeldocument.setFileExtension(getFileExtension(uploadedDocument.getExtension()));
  // A missing ID defaults to "1". Two documents without IDs in one request therefore share that
  // ID.
  modeldocument.setDocumentId(null != documentID ? documentID : "1");
  modeldocument.setName(getFileName(documentName, uploadedDocument));
  return modeldocument;
}

/**
 * returns the file name
 * @param documentName document name for the EnvelopeDocument
 * @param uploadedDocument Talsatra Document
 * @return file name
 */
private String getFileName(final String documentName, final Document uploadedDocument) {

  // Without an explicit name, the stored file name minus its extension is used. For example,
  // contract.pdf is sent as contract.
  return null != documentName ? documentName : FilenameUtils.removeExtension(uploadedDocument.getFileName());
}

/**
 * This function will check for the file extension null check.
 * @param fileExtension file extension from talsatra document
 * @return File extension
 */
private String getFileExtension(final String fileExtension){
  // Defaults to pdf when the Talsatra document reports no extension.
  return null != fileExtension ? fileExtension: "pdf";
}


/**
 * @return Base64 String of the document
 */
public String getDocumentAsBase64(final Document uploadedDocument) throws IOException {
    try (InputStream inputStream = uploadedDocument.getInputStream()) {
      return Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
    }
}
}
