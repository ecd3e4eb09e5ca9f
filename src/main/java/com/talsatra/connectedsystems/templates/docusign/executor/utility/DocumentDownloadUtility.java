/*
 * Reads a downloaded document's file name from the response's Content-Disposition header, and
 * throws ContentDispositionParseException when no filename parameter follows its first character.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.utility;

import com.talsatra.connectedsystems.templates.docusign.executor.exception.ContentDispositionParseException;

import org.apache.http.HttpResponse;

public class DocumentDownloadUtility {

  private DocumentDownloadUtility() {

  }

  /**
   * This method will parse and return the filename from Content-Disposition header.
   */
  public static String getFilename(final HttpResponse httpResponse) throws ContentDispositionParseException {
    final String dispositionValue = httpResponse.getFirstHeader("Content-Disposition").getValue();
    final int index = dispositionValue.indexOf("filename=");
    final int endIndex = dispositionValue.contains("; documentid") ? dispositionValue.indexOf("; documentid") : dispositionValue.length();
    if (index > 0) {
      // Offset 10 skips the nine characters of filename= plus the opening quote, and endIndex - 1
      // drops the closing quote; attachment; filename="a.pdf" yields a.pdf.
      return dispositionValue.substring((index + 10), (endIndex - 1));
    }
    throw new ContentDispositionParseException();
  }
}
