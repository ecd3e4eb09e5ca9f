package com.talsatra.google.proxy;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.auth.http.HttpTransportFactory;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;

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
    final HttpClientBuilder builder = ApacheHttpTransport.newDefaultHttpClientBuilder();
    if (proxyConfigData.isEnabled()) {
      final HttpHost proxy = new HttpHost(proxyConfigData.getHost(), proxyConfigData.getPort());
      builder.setRoutePlanner(new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
        @Override
        protected HttpHost determineProxy(final HttpHost target, final HttpRequest request, final HttpContext context)
            throws HttpException {
          return proxyConfigData.isExcludedHost(target.toURI()) ? null : proxy;
        }
      });
      if (proxyConfigData.isAuthRequired()) {
        final CredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(proxy),
            new UsernamePasswordCredentials(proxyConfigData.getUsername(), proxyConfigData.getPassword()));
        builder.setDefaultCredentialsProvider(credentials);
      }
    }
    return builder;
  }
}
