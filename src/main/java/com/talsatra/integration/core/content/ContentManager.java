package com.talsatra.integration.core.content;

import com.appiancorp.suiteapi.content.ContentService;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Moves files between the connectors and the platform's documents. The content service is looked
 * up on first use, as the platform hands it to each function call.
 */
public class ContentManager {

  private final Lazy<ContentService> contentService;

  public ContentManager(final Lazy<ContentService> contentService) {
    this.contentService = contentService;
  }

  /**
   * Saves the stream as a new document with this name in the folder and returns the document's id.
   */
  public Long executeDownload(final InputStream content, final String fileName, final String dirInternalId)
      throws IOException {
    return contentService.get().addDocument(Long.valueOf(dirInternalId), fileName, content);
  }

  /**
   * The file holding the content of the document, or null when there is no such document.
   */
  public File getFileToUpload(final String fileInternalId) throws IOException {
    return contentService.get().getDocumentFile(Long.valueOf(fileInternalId));
  }
}
