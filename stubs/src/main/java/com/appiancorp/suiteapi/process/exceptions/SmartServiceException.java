// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.exceptions;

/**
 * A smart service's failure, which stops the node.
 */
public class SmartServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public SmartServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
