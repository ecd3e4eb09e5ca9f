package com.talsatra.invocation.interfaces;

import com.talsatra.invocation.exceptions.InvocationException;

/**
 * The call an {@link com.talsatra.invocation.IntegrationInvoker} runs, such as an executor's
 * execute method.
 *
 * @param <T> the call's result
 */
@FunctionalInterface
public interface InvokerDelegate<T> {

  T invoke() throws InvocationException;
}
