// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.process.framework;

/**
 * The context a smart service runs in.
 */
public class SmartServiceContext {

  private final String username;

  public SmartServiceContext(final String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
