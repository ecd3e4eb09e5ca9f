package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapperBase;
import com.google.api.client.http.HttpTransport;

/**
 * Factory for generating {@link HttpTransport} with different configurations of size limits
 */
public abstract class HttpTransportFactory {

  /**
   * Each consumer must implement this method using one of the available "create" methods
   * @param proxyConfigData The proxy being used by the system
   * @return A generated {@link HttpTransport} which fits the typed configuration
   */
  public abstract HttpTransport create(ProxyConfigData proxyConfigData);

  /**
   * Use this "create" method carefully, the {@link ProxyToHttpTransportFactoryMapperBase} provided controls the
   * size constraints on uploads and downloads
   */
  protected HttpTransport create(ProxyConfigData proxyConfigData, ProxyToHttpTransportFactoryMapperBase proxyMapper) {
    // The mapper turns the proxy settings into a google-auth factory. Every call builds a new
    // transport, and nothing is cached.
    com.google.auth.http.HttpTransportFactory factory = proxyMapper.createCustomHttpTransportFactory(proxyConfigData);
    return factory.create();
  }

}
