package com.talsatra.invocation.exceptions;

/**
 * Thrown by a {@link com.talsatra.invocation.interfaces.SuccessMapper} that refuses the result of a
 * call, such as an HTTP error status; the cause says why.
 */
public class InvocationResponseException extends Exception {

  public InvocationResponseException(final Exception cause) {
    super(cause);
  }
}
