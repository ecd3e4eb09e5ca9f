package com.talsatra.connectedsystems.templateframework.sdk.services;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;

import java.io.InputStream;

/**
 * Saves downloaded content as a document in a folder of the platform.
 */
public interface DocumentDownloadService {

  /**
   * @param inputStream the content
   * @param folder the id of the folder to save into
   * @param filename the document's name, with its extension
   * @return the saved document
   */
  Document downloadDocument(InputStream inputStream, Long folder, String filename);
}
