package com.talsatra.invocation.interfaces;

import com.talsatra.invocation.exceptions.InvocationResponseException;

import java.util.Map;

/**
 * Turns the result of an invocation into the integration's result, or refuses it.
 *
 * @param <T> the invocation's result
 */
public interface SuccessMapper<T> {

  Map<String, Object> map(T result) throws InvocationResponseException;
}
