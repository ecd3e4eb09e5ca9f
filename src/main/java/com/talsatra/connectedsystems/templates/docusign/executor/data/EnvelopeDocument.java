/*
 * Jackson-mapped document entry: four String properties are read from or written to JSON under the
 * names given in @JsonProperty, while the uploaded framework Document travels alongside in memory
 * only. Setters return this, so an entry can be built in one chained expression, as emptyDocument
 * does.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EnvelopeDocument {

  @JsonProperty("documentBase64")
  private String documentBase64 = null;

  @JsonProperty("documentId")
  private String documentId = null;

  @JsonProperty("fileExtension")
  private String fileExtension = null;

  @JsonProperty("name")
  private String name = null;

  private @JsonIgnore Document uploadedDocument;

  public String getDocumentBase64() {
    return documentBase64;
  }

  public EnvelopeDocument setDocumentBase64(String documentBase64) {
    this.documentBase64 = documentBase64;
    return this;
  }

  public String getDocumentId() {
    return documentId;
  }

  public EnvelopeDocument setDocumentId(String documentId) {
    this.documentId = documentId;
    return this;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  public EnvelopeDocument setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
    return this;
  }

  public String getName() {
    return name;
  }

  public EnvelopeDocument setName(String name) {
    this.name = name;
    return this;
  }

  public Document getUploadedDocument() {
    return uploadedDocument;
  }

  public EnvelopeDocument setUploadedDocument(Document uploadedDocument) {
    this.uploadedDocument = uploadedDocument;
    return this;
  }

  /**
   * Fills only name and id through the chained setters; fileExtension and uploadedDocument stay
   * unset.
   */
  public static EnvelopeDocument emptyDocument(String documentId, String documentBase64) {
    return new EnvelopeDocument().setName(documentBase64).setDocumentId(documentId);
  }
}
