/*
 * Holds one adapted HTTP response in both parsed and text form, along with its status line,
 * headers and content type. The constructor stores every argument as passed, and each getter
 * returns that same reference.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public class AdaptedHttpResponseImpl implements AdaptedHttpResponse {
   /**
    * For adapted OK responses this is an ImmutableMap, which throws UnsupportedOperationException
    * on any change.
    */
   private final Map<String, Object> responseMap;
   /**
    * Compact JSON text of the whole body, used as the Body entry in error details.
    */
   private final String response;
   private final String contentType;
   private final List<Header> headers;
   private final StatusLine statusLine;

   public AdaptedHttpResponseImpl(Map<String, Object> responseMap, String response, String contentType, List<Header> headers, StatusLine statusLine) {
      this.responseMap = responseMap;
      this.response = response;
      this.contentType = contentType;
      this.headers = headers;
      this.statusLine = statusLine;
   }

   @Override
   public Map<String, Object> getResponseAsMap() {
      return responseMap;
   }

   @Override
   public String getResponseAsString() {
      return response;
   }

   @Override
   public StatusLine getStatusLine() {
      return statusLine;
   }

   @Override
   public List<Header> getHeaders() {
      return headers;
   }

   @Override
   public String getContentType() {
      return contentType;
   }
}
