/*
 * Read-only view of proxy settings: on or off, host, port, credentials and hosts to bypass.
 */
package com.talsatra.connectedsystems.templateframework.sdk;

public interface ProxyConfigurationData {

  boolean isEnabled();

  String getHost();

  int getPort();

  boolean isAuthRequired();

  String getUsername();

  String getPassword();

  String[] getExcludedHosts();

  boolean isExcludedHost(String url);
}
