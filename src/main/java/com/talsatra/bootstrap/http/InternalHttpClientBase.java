package com.talsatra.bootstrap.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;

/**
 * An {@link InternalHttpClient} on Apache HttpClient that goes through the configured proxy, except
 * for the proxy's excluded hosts.
 */
public class InternalHttpClientBase implements InternalHttpClient {

  private final CloseableHttpClient client;

  public InternalHttpClientBase(final ProxyConfigData proxyConfigData) {
    this.client = withProxy(HttpClients.custom(), proxyConfigData).build();
  }

  /**
   * Sends the builder's requests through the proxy, with its login when it requires one, except to
   * the proxy's excluded hosts.
   *
   * @param builder the client's builder
   * @param proxyConfigData the proxy settings; nothing is changed when the proxy is not enabled
   * @return the builder
   */
  public static HttpClientBuilder withProxy(final HttpClientBuilder builder, final ProxyConfigData proxyConfigData) {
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

  @Override
  public HttpResponse execute(final HttpUriRequest request) throws IOException {
    return client.execute(request);
  }

  @Override
  public void close() throws IOException {
    client.close();
  }
}
