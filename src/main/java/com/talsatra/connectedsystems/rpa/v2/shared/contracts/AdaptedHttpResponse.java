/*
 * Exposes one HTTP response in several forms: the body as a map or as a string, plus the Apache
 * HttpClient status line, headers and content type.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public interface AdaptedHttpResponse {

    Map<String, Object> getResponseAsMap();

    String getResponseAsString();

    StatusLine getStatusLine();

    List<Header> getHeaders();

    String getContentType();
}
