package com.talsatra.connectedsystems.rpa.v2.shared.executors;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Executor;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.exceptions.HttpInvocationResultException;
import com.talsatra.connectedsystems.rpa.v2.shared.exceptions.HttpStatusCodeException;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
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

/**
 * Base executor that leverages the {@link HttpClientFactory}
 * Inheritors must create a request type in {@link #createRequestBase} and return their expected pojo.
 *
 * @param <T> The model response type
 */
public abstract class BaseExecutor<T> implements Executor<T> {
  /**
   * The only invocation result treated as success; the match is exact and case-sensitive, so "ok"
   * or a null result fails.
   */
  public static final String INVOCATION_SUCCESS = "OK";

  protected final HttpClientFactory httpClientFactory;
  protected final ExecutionContext executionContext;
  protected final Function<Locale, Localizer> localizerFactory;
  protected HttpResponseMapper<PojoResponse<T>> httpResponseMapper;

  public BaseExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<T>> httpResponseMapper) {
    this.httpClientFactory = httpClientFactory;
    this.executionContext = executionContext;
    this.localizerFactory = localizerFactory;
    this.httpResponseMapper = httpResponseMapper;
  }

  @Override
  public T execute() throws InvocationException {
    // Mapping stays inside this try block so the response body is read before the client is
    // closed.
    try (InternalHttpClient client = httpClientFactory.getHttpClient(executionContext.getProxyConfigurationData())) {
      final HttpResponse resp = client.execute(createRequestBase());

      final StatusLine statusLine = resp.getStatusLine();
      // Only 200 passes; other 2xx codes such as 201 or 204 also throw here.
      if (HttpStatus.SC_OK != statusLine.getStatusCode()) {
        throw new HttpStatusCodeException(statusLine.getStatusCode());
      }

      final PojoResponse<T> pojoResponse = httpResponseMapper.map(resp);
      final String invocationResult = pojoResponse.getInvocationResult();

      // A 200 response can still report a failed invocation; calling equals on the constant keeps
      // a null result from throwing a NullPointerException.
      if (!INVOCATION_SUCCESS.equals(invocationResult)) {
        throw new HttpInvocationResultException(invocationResult);
      }

      return pojoResponse.getResult();
    } catch (final Exception e) {
      throw new InvocationException(e);
    }
  }

  /**
   * Returns the details of the request to display; empty by default.
   *
   * @return A map of request details
   */
  public Map<String, Object> getRequestDetails() {
    return ImmutableMap.of();
  }

  /**
   * Creates a {@link HttpRequestBase} in which the execution will get triggered on.
   *
   * @return An {@link HttpRequestBase}
   * @throws UnsupportedEncodingException If encoding of the request fails
   * @throws URISyntaxException           If url endpoint is invalid
   */
  protected abstract HttpRequestBase createRequestBase() throws UnsupportedEncodingException, URISyntaxException;

  /**
   * Builds an endpoint with the desired parameters
   *
   * @param hostname hostname of the rest endpoint
   * @param path     path of the rest endpoint
   * @param params   parameters for the rest endpoint
   * @return The URI for the rest endpoint
   * @throws URISyntaxException If hostname is invalid
   */
  protected String buildEndpoint(final String hostname, final String path, final Map<String, String> params) throws URISyntaxException {
    final URI uri = new URI(hostname);
    final URIBuilder builder = new URIBuilder().setScheme(uri.getScheme())
        .setHost(uri.getHost())
        .setPort(uri.getPort())
        .setPath(path);

    if (params != null) {
      // setParameter replaces any earlier value with the same name; a null map adds no query
      // string.
      params.forEach(builder::setParameter);
    }

    return builder.toString();
  }
}
