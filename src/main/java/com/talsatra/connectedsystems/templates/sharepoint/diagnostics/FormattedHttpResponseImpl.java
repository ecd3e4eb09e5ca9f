/*
 * Holds an Apache HttpResponse together with the parsed body map and the formatted body string
 * chosen by the parser. Status, headers and entity are not copied; they are read from the wrapped
 * response on every call, while the map and string are fixed at construction.
 */
package com.talsatra.connectedsystems.templates.sharepoint.diagnostics;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class FormattedHttpResponseImpl implements FormattedHttpResponse {
  private final HttpResponse httpResponse;
  private final Map<String, Object> responseMap;
  private final String formattedResponseBody;

  public FormattedHttpResponseImpl(final HttpResponse httpResponse, final Map<String, Object> responseMap, final String formattedResponseBody) {
    this.httpResponse = httpResponse;
    this.responseMap = responseMap;
    this.formattedResponseBody = formattedResponseBody;
  }

  @Override
  public Map<String, Object> getResponseMap() {
    // Returned as given; the parser passes an empty map for every non-JSON body.
    return responseMap;
  }

  @Override
  public String getFormattedResponseBody() {
    return formattedResponseBody;
  }

  @Override
  public StatusLine getStatusLine() {
    return httpResponse.getStatusLine();
  }

  @Override
  public Header[] getHeaders() {
    return httpResponse.getAllHeaders();
  }

  @Override
  public String getContentType() {
    Header firstHeader = httpResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE);
    // Returns null rather than throwing when the response has no Content-Type header; if there are
    // several, only the first value is used.
    if (firstHeader == null) {
      return null;
    }
    return firstHeader.getValue();
  }

  @Override
  public HttpEntity getEntity() {
    return httpResponse.getEntity();
  }

  @Override
  public Header getFirstHeader(final String name) {
    return httpResponse.getFirstHeader(name);
  }
}
