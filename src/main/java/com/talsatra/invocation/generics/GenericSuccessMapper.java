package com.talsatra.invocation.generics;

import com.talsatra.invocation.interfaces.SuccessMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the result itself as the integration's result: its entries when it is a map, such as a
 * JSON object, or else its properties.
 *
 * @param <T> the invocation's result
 */
public class GenericSuccessMapper<T> implements SuccessMapper<T> {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> map(final T result) {
    if (result instanceof Map) {
      return new LinkedHashMap<>((Map<String, Object>) result);
    }
    return OBJECT_MAPPER.convertValue(result, Map.class);
  }
}
