/*
 * Read-only view of an HTTP response paired with its parsed body map and a display string of that
 * body, as produced by HttpResponseParser.
 */
package com.talsatra.connectedsystems.templates.sharepoint.diagnostics;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;

public interface FormattedHttpResponse {
  Map<String, Object> getResponseMap();
  String getFormattedResponseBody();
  StatusLine getStatusLine();
  Header[] getHeaders();
  String getContentType();
  HttpEntity getEntity();
  Header getFirstHeader(String name);
}
