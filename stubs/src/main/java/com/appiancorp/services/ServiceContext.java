// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.services;

/**
 * The context a call runs in, named after the user who makes it.
 */
public class ServiceContext {

  private final String name;

  public ServiceContext(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
