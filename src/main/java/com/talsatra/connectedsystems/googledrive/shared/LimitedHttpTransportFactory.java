package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapperBase;
import com.talsatra.google.proxy.ProxyToSizeLimitedHttpTransportFactoryMapper;
import com.google.api.client.http.HttpTransport;

/**
 * Creates transports through the size limited proxy mapper.
 *
 * WARNING: This will have a limit on download sizes!
 */
public final class LimitedHttpTransportFactory extends HttpTransportFactory {

  /**
   * For this connected system configuration, the download size is NOT guaranteed to be unlimited!
   */
  @Override
  public HttpTransport create(ProxyConfigData proxyConfigData) {
    // A new size-limited mapper is built on every call. The limit itself comes from that mapper,
    // not from this class.
    ProxyToHttpTransportFactoryMapperBase proxyMapper = new ProxyToSizeLimitedHttpTransportFactoryMapper();
    return create(proxyConfigData, proxyMapper);
  }
}
