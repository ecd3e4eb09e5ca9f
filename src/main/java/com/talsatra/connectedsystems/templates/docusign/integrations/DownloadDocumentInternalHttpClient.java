package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client for document downloads. The body is not read into memory: the download executor
 * streams it to the document download service, so it must be read before the client is closed. A
 * body declared larger than the download limit is refused.
 */
public class DownloadDocumentInternalHttpClient extends InternalHttpClientBase {

  private static final int BYTES_PER_MB = 1024 * 1024;

  public DownloadDocumentInternalHttpClient(final ProxyConfigData proxyConfigData) {
    super(proxyConfigData);
  }

  @Override
  public HttpResponse execute(final HttpUriRequest request) throws IOException {
    final HttpResponse response = super.execute(request);
    final HttpEntity entity = response.getEntity();
    if (entity != null && entity.getContentLength() > DocuSignConstant.MAX_DOCUMENT_DOWNLOAD_SIZE) {
      EntityUtils.consumeQuietly(entity);
      throw new ResponseSizeException(DocuSignConstant.MAX_DOCUMENT_DOWNLOAD_SIZE / BYTES_PER_MB);
    }
    return response;
  }
}
