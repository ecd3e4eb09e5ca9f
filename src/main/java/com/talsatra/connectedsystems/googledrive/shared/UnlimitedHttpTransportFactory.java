package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapper;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapperBase;
import com.google.api.client.http.HttpTransport;

/**
 * Creates transports through the proxy mapper without size limits.
 *
 * This will allow for file downloads and uploads without a size constraint
 */
public final class UnlimitedHttpTransportFactory extends HttpTransportFactory {

  @Override
  public HttpTransport create(ProxyConfigData proxyConfigData) {
    // No size cap on uploads or downloads. A new mapper is built on every call.
    ProxyToHttpTransportFactoryMapperBase proxyMapper = new ProxyToHttpTransportFactoryMapper();
    return create(proxyConfigData, proxyMapper);
  }
}
