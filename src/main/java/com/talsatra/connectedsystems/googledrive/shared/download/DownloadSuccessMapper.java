/*
 * Turns a successful download into the integration response. It takes the Drive file name and
 * appends the configured extension only for Google-document files. It then passes the result's
 * stream, the configured folder and that name to the execution context's document download
 * service, and returns the stored Document under "document". Failures from the download service
 * are rethrown as InvocationResponseException.
 */
package com.talsatra.connectedsystems.googledrive.shared.download;

import com.talsatra.connectedsystems.googledrive.shared.DownloadConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public class DownloadSuccessMapper implements SuccessMapper<DownloadResult> {

  /**
   * Name of the Document key in the integrations response
   */
  public static final String DOCUMENT_RESPONSE_KEY = "document";

  private final ExecutionContext executionContext;
  private final DownloadConfiguration downloadConfiguration;

  public DownloadSuccessMapper(ExecutionContext executionContext,
      DownloadConfiguration downloadConfiguration) {
    this.executionContext = executionContext;
    this.downloadConfiguration = downloadConfiguration;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DownloadSuccessMapper that = (DownloadSuccessMapper) o;

    // Two mappers are equal only when both the execution context and the download configuration
    // are equal.
    return Objects.equals(executionContext, that.executionContext)
        && Objects.equals(downloadConfiguration, that.downloadConfiguration);
  }

  @Override
  public int hashCode() {
    return Objects.hash(executionContext, downloadConfiguration);
  }

  @Override
  public Map<String, Object> map(DownloadResult result) throws InvocationResponseException {
    final DocumentDownloadService documentDownloadService = executionContext.getDocumentDownloadService();

    String fileName = result.getFile().getName();
    // Example: name "Report" with extension "pdf" becomes "Report.pdf" for a Google document. A
    // non-Google file, or a null extension, leaves the name unchanged.
    if (downloadConfiguration.getFileExtension() != null && result.isFileAGoogleDocument()) {
      fileName = fileName + "." + downloadConfiguration.getFileExtension();
    }

    Document downloadedDocument;
    try {
      // This is where the result's input stream is actually consumed and stored in the configured
      // folder.
      downloadedDocument = documentDownloadService.downloadDocument(
          result.getInputStream(),
          downloadConfiguration.getFolderId(),
          fileName
      );
    } catch (DocumentDownloadException e) {
      throw new InvocationResponseException(e);
    }

    return ImmutableMap.of(DOCUMENT_RESPONSE_KEY, downloadedDocument);
  }
}
