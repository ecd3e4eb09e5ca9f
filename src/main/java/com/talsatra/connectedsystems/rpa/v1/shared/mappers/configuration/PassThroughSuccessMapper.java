package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Simple class that passes any response value through as a result.
 * @param <T> - the type of the value passed through
 */
public class PassThroughSuccessMapper<T> implements SuccessMapper<T> {

  /**
   * RobotChoiceGenerator reads its robot list back under this key.
   */
  public static final String RESULT = "Result";

  public Map<String, Object> map(T t) throws InvocationResponseException {
    // ImmutableMap.of throws NullPointerException for a null value, so t must not be null.
    return ImmutableMap.of(RESULT, t);
  }

}
