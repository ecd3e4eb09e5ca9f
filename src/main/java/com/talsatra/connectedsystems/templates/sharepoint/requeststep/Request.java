/*
 * Pairs a built HTTP request with the request-tab map formatted from it, so that every step
 * returns both together.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class Request {
  private HttpRequestBase httpRequest;
  private Map<String, Object> requestTab;

  /**
   * The constructor is package-private, so only classes in this package can create instances; both
   * values are stored as given.
   */
  Request(HttpRequestBase httpRequest, Map<String, Object> requestTab) {
    this.httpRequest = httpRequest;
    this.requestTab = requestTab;
  }

  public HttpRequestBase getHttpRequest() {
    return httpRequest;
  }

  public Map<String, Object> getRequestTab() {
    return requestTab;
  }
}
