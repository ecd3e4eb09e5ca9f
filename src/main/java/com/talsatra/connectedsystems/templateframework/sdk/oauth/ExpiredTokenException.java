package com.talsatra.connectedsystems.templateframework.sdk.oauth;

/**
 * Thrown from an execution whose access token has expired. The platform gets a new token and runs
 * the execution again.
 */
public class ExpiredTokenException extends RuntimeException {

  public ExpiredTokenException() {
    super("The access token has expired");
  }
}
