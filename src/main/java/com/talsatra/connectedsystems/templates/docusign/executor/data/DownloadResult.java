/*
 * Final result of a download: the file name, the fetched content as a framework Document, and the
 * HTTP status line and headers of the response, kept together for the caller.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public final class DownloadResult {

  private final String fileName;
  private final Document document;
  private final StatusLine statusLine;
  private final Header[] headers;

  /**
   * The headers array is stored and returned as is, so every holder sees the same array.
   */
  public DownloadResult(String fileName, Document document, StatusLine statusLine, Header[] headers) {
    this.fileName = fileName;
    this.document = document;
    this.statusLine = statusLine;
    this.headers = headers;
  }

  public Document getDocument() {
    return document;
  }

  public String getFileName() {
    return fileName;
  }

  public Header[] getHeaders() { return headers; }

  public StatusLine getStatusLine() { return statusLine; }
}
