package com.talsatra.invocation.interfaces;

import java.util.Map;

/**
 * Describes the response of an invocation for the designer's diagnostic.
 *
 * @param <T> the invocation's result
 */
public interface ResponseDetailsProvider<T> {

  /**
   * @param response the result of a successful invocation
   */
  Map<String, Object> getResponseDetails(T response);

  /**
   * @param response the result, or null when the invocation failed before giving one
   * @param exception why the invocation failed
   */
  Map<String, Object> getResponseDetails(T response, Exception exception);
}
