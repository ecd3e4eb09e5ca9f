// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.services;

/**
 * Gives the service context of a user.
 */
public final class ServiceContextFactory {

  private ServiceContextFactory() {
  }

  public static ServiceContext getServiceContext(final String username) {
    return new ServiceContext(username);
  }
}
