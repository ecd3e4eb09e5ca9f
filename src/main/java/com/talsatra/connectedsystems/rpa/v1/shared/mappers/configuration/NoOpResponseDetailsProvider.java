package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Simple implementation stub that returns no details or error details.
 * @param <T> - the expected successful type of response from Blueprism
 */
public class NoOpResponseDetailsProvider<T> implements ResponseDetailsProvider<T> {

  /**
   * One shared immutable empty map; callers that try to modify it get
   * UnsupportedOperationException.
   */
  private static final Map<String, Object> emptyMap = ImmutableMap.of();

  public Map<String, Object> getResponseDetails(T t) {
    return emptyMap;
  }

  public Map<String, Object> getResponseDetails(T t, Exception e) {
    return emptyMap;
  }

}
