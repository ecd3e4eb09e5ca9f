package com.talsatra.google.proxy;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.http.ProxyConfigData;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.auth.http.HttpTransportFactory;

import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Maps the platform's proxy settings to a factory of Google HTTP transports. The transports send
 * through Apache HttpClient, via the proxy unless the proxy excludes the target host.
 */
public abstract class ProxyToHttpTransportFactoryMapperBase {

  /**
   * Every transport the factory creates has its own client.
   */
  public HttpTransportFactory createCustomHttpTransportFactory(final ProxyConfigData proxyConfigData) {
    return () -> new ApacheHttpTransport(createHttpClientBuilder(proxyConfigData).build());
  }

  /**
   * Google's default client settings (no redirects and no retries, which the Google client handles
   * itself) with the proxy added. Subclasses add their own limits to the builder.
   */
  protected HttpClientBuilder createHttpClientBuilder(final ProxyConfigData proxyConfigData) {
    return InternalHttpClientBase.withProxy(ApacheHttpTransport.newDefaultHttpClientBuilder(), proxyConfigData);
  }
}
