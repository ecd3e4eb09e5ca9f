package com.talsatra.invocation.exceptions;

/**
 * Thrown by an invocation's call that failed; the cause says why.
 */
public class InvocationException extends Exception {

  public InvocationException(final Exception cause) {
    super(cause);
  }
}
