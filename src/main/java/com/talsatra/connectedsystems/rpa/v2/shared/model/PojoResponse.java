/*
 * Pairs the call's invocationResult text, such as OK, with a typed result; HttpResponseAdapter
 * fills it with an AdaptedHttpResponse.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public class PojoResponse<T> {
  private String invocationResult;
  private T result;

  public PojoResponse(String invocationResult, T result) {
    this.invocationResult = invocationResult;
    this.result = result;
  }

  public String getInvocationResult() {
    return invocationResult;
  }

  public T getResult() {
    return result;
  }
}
