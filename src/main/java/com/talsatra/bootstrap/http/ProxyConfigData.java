package com.talsatra.bootstrap.http;

import java.util.function.Predicate;

/**
 * The proxy that HTTP clients go through, and the hosts they reach directly.
 */
public final class ProxyConfigData {

  private final boolean enabled;
  private final String host;
  private final int port;
  private final boolean authRequired;
  private final String username;
  private final String password;
  private final Predicate<String> excludedHost;

  /**
   * @param excludedHost tells, for a URL, whether its host is reached without the proxy
   */
  public ProxyConfigData(final boolean enabled, final String host, final int port, final boolean authRequired,
      final String username, final String password, final Predicate<String> excludedHost) {
    this.enabled = enabled;
    this.host = host;
    this.port = port;
    this.authRequired = authRequired;
    this.username = username;
    this.password = password;
    this.excludedHost = excludedHost;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean isAuthRequired() {
    return authRequired;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isExcludedHost(final String url) {
    return excludedHost.test(url);
  }
}
