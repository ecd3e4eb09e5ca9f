package com.talsatra.google.proxy;

/**
 * Maps the proxy settings to transports that read responses of any size, for downloads.
 */
public class ProxyToHttpTransportFactoryMapper extends ProxyToHttpTransportFactoryMapperBase {
}
