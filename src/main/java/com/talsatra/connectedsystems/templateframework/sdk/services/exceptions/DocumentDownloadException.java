package com.talsatra.connectedsystems.templateframework.sdk.services.exceptions;

/**
 * Thrown by a {@link com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService}
 * that could not save the document; the cause says why.
 */
public class DocumentDownloadException extends RuntimeException {

  public DocumentDownloadException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
