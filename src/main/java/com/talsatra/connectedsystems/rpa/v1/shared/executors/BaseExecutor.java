/*
 * Runs one HTTP call against the RPA API and returns the typed result carried in the response. A
 * subclass only builds the request in createRequestBase, usually with buildEndpoint. execute opens
 * a client with the context's proxy settings, sends the request and rejects any status other than
 * 200. It then maps the body with the injected mapper and rejects any invocation result other than
 * OK. Every failure along that path reaches the caller as an InvocationException.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Executor;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.exceptions.HttpInvocationResultException;
import com.talsatra.connectedsystems.rpa.v1.shared.exceptions.HttpStatusCodeException;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

public abstract class BaseExecutor<T> implements Executor<T> {

  /**
   * Compared case-sensitively with the response's invocation result, so a null or differently
   * cased value counts as a failure.
   */
  public static final String INVOCATION_SUCCESS = "OK";

  protected final HttpClientFactory httpClientFactory;
  protected final ExecutionContext executionContext;
  protected final Function<Locale, Localizer> localizerFactory;
  protected HttpResponseMapper<PojoResponse<T>> httpResponseMapper;

  public BaseExecutor(
      HttpClientFactory httpClientFactory,
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<T>> httpResponseMapper
  ) {
    this.httpClientFactory = httpClientFactory;
    this.executionContext = executionContext;
    this.localizerFactory = localizerFactory;
    this.httpResponseMapper = httpResponseMapper;
  }

  @Override
  public T execute() throws InvocationException {
    // The client is closed when the try block ends, whether the call returns or throws.
    try (final InternalHttpClient client = httpClientFactory.getHttpClient(executionContext.getProxyConfigurationData())) {
      final HttpResponse httpResponse = client.execute(this.createRequestBase());
      final StatusLine statusLine = httpResponse.getStatusLine();
      // Checked before mapping, so a non-200 body is never parsed and the status code alone
      // becomes the error parameter.
      if (HttpStatus.SC_OK != statusLine.getStatusCode()) {
        throw new HttpStatusCodeException(statusLine.getStatusCode());
      }
      final PojoResponse<T> pojoResponse = httpResponseMapper.map(httpResponse);

      final String invocationResult = pojoResponse.getInvocationResult();
      if (!INVOCATION_SUCCESS.equals(invocationResult)) {
        throw new HttpInvocationResultException(invocationResult);
      }

      return pojoResponse.getResult();
    } catch (final Exception e) {
      throw new InvocationException(e);
    }
  }

  public Map<String, Object> getRequestDetails() {
    return ImmutableMap.of();
  }

  protected abstract HttpRequestBase createRequestBase() throws UnsupportedEncodingException, URISyntaxException;

  /**
   * Keeps only the scheme, host name and port of host, and replaces any path, query or user info
   * in it with path and params. With no port in host, getPort gives -1 and no port is written.
   * Null params adds no query string, and a malformed host throws URISyntaxException.
   */
  protected String buildEndpoint(String host, String path, Map<String, String> params) throws URISyntaxException {

    final URI uri = new URI(host);

    final URIBuilder builder = new URIBuilder()
        .setScheme(uri.getScheme())
        .setHost(uri.getHost())
        .setPort(uri.getPort())
        .setPath(path);

    if (params != null) {
      params.forEach(builder::setParameter);
    }

    return builder.toString();
  }
}
