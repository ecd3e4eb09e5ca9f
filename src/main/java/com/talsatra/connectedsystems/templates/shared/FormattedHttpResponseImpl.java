/*
 * Pairs a raw Apache HttpResponse with a precomputed body map and formatted body text. The map and
 * text are returned exactly as supplied, while status, headers, entity and header lookups delegate
 * to the wrapped response on each call.
 */
package com.talsatra.connectedsystems.templates.shared;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class FormattedHttpResponseImpl implements FormattedHttpResponse {

  private final HttpResponse httpResponse;
  private final Map<String, Object> responseMap;
  private final String formattedResponseBody;

  /**
   * Either responseMap or formattedResponseBody may be null; the parser passes a null body when
   * there is no content type or the status is 407.
   */
  public FormattedHttpResponseImpl(HttpResponse httpResponse, Map<String, Object> responseMap, String formattedResponseBody) {
    this.httpResponse = httpResponse;
    this.responseMap = responseMap;
    this.formattedResponseBody = formattedResponseBody;
  }

  public Map<String, Object> getResponseMap() {
    return responseMap;
  }

  public String getFormattedResponseBody() {
    return formattedResponseBody;
  }

  public StatusLine getStatusLine() {
    return httpResponse.getStatusLine();
  }

  public Header[] getHeaders() {
    return httpResponse.getAllHeaders();
  }

  /**
   * Returns null instead of throwing when the header is absent; if several Content-Type headers
   * exist, only the first is read.
   */
  public String getContentType(){
    Header firstHeader = httpResponse.getFirstHeader("Content-Type");
    if(firstHeader == null){
      return null;
    }
    return firstHeader.getValue();
  }

  public HttpEntity getEntity() {
    // For JSON responses the parser has already read this entity's content while building the
    // object.
    return httpResponse.getEntity();
  }

  public Header getFirstHeader(String name) {
    return httpResponse.getFirstHeader(name);
  }
}
