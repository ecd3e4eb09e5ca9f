/*
 * Final value object naming one document to download: the envelope it belongs to, a folder ID that
 * may be null, the document's number and the auth inputs.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

public final class DownloadDocumentConfigurationData {

  /**
   * Boxed Long, so it may be null; documentID is a primitive int and always holds a number.
   */
  private final Long folderID;
  private final int documentID;
  private final String envelopeID;
  private final DocuSignAuthInputs inputs;

  /**
   * Envelope ID comes first here even though it is declared after the two IDs.
   */
  public DownloadDocumentConfigurationData(String envelopeID, Long folderID, int documentID,
      DocuSignAuthInputs inputs) {
    this.folderID = folderID;
    this.documentID = documentID;
    this.envelopeID = envelopeID;
    this.inputs = inputs;
  }

  public Long getFolderID() {
    return folderID;
  }

  public int getDocumentID() {
    return documentID;
  }

  public DocuSignAuthInputs getInputs() {
    return inputs;
  }

  public String getEnvelopeID() {
    return envelopeID;
  }
}
