/*
 * Read-only view of an HTTP response whose body has already been parsed into a map and rendered as
 * display text, alongside its raw status, headers and entity.
 */
package com.talsatra.connectedsystems.templates.shared;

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
