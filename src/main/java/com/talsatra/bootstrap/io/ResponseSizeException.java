package com.talsatra.bootstrap.io;

import java.io.IOException;

/**
 * Thrown when a response is larger than the client accepts.
 */
public class ResponseSizeException extends IOException {

  private final int sizeInMB;

  /**
   * @param sizeInMB the limit that the response passed, in megabytes
   */
  public ResponseSizeException(final int sizeInMB) {
    super("The response is larger than " + sizeInMB + " MB");
    this.sizeInMB = sizeInMB;
  }

  public int getSizeInMB() {
    return sizeInMB;
  }
}
