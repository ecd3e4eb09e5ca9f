/*
 * Builds a display map describing the HTTP request a subclass would send, while the execute flow
 * stays in the base executor. getRequestDetails calls createRequestBase again, so the map
 * describes a freshly built request from the subclass's stored request data rather than the object
 * that execute sends. The map holds the decoded URI, method, protocol, every header except
 * Authorization, a masked Authorization entry, and the UTF-8 body for requests that carry an
 * entity. A failure while building, decoding or reading returns whatever has been collected so far
 * instead of throwing.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.executors.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base Executor for the HTTP Response based Executors. Includes the override of getRequestDetails which parses the {@link HttpRequestBase} to a
 * Map.
 */
public abstract class HttpResponseBaseExecutor extends BaseExecutor<AdaptedHttpResponse> {

  /**
   * Base Executor for the HTTP Response based Executors
   */
  @VisibleForTesting
  public HttpResponseBaseExecutor(
      final HttpClientFactory httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory,
      final HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> responseMapper) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getRequestDetails() {
    // The map is created before any step that can fail, so each early return hands back a partial
    // or empty map rather than an exception.
    final Map<String, Object> requestTab = Maps.newHashMap();
    final HttpRequestBase requestBase;
    try {
      requestBase = createRequestBase();
    } catch (final UnsupportedEncodingException | URISyntaxException e) {
      // Nothing has been added yet, so a request that cannot be built yields an empty map.
      return requestTab;
    }

    // Retrieve all request elements
    final RequestLine requestLine = requestBase.getRequestLine();

    // Parse encoded url request
    final String decodedURL;
    try {
      // Decoding turns escapes back into readable text; for example, %20 and + both become a
      // space.
      decodedURL = URLDecoder.decode(requestLine.getUri(), StandardCharsets.UTF_8.toString());
    } catch (final UnsupportedEncodingException e) {
      // This early return also gives an empty map, because no entries exist yet.
      return requestTab;
    }

    // Create a request tab Map
    requestTab.put("URI", decodedURL);
    requestTab.put("Method", requestLine.getMethod());
    requestTab.put("Protocol", requestLine.getProtocolVersion().toString());

    // Add Headers
    Stream.of(requestBase.getAllHeaders()).filter(h -> !"Authorization".equals(h.getName())).forEach(h -> requestTab.put(h.getName(), h.getValue()));

    // Add hidden authorization
    requestTab.put("Authorization", "**********");

    // Check if there is a Body entity part of the request
    if (requestBase instanceof HttpEntityEnclosingRequest) {
      final HttpEntityEnclosingRequest requestWithBody = (HttpEntityEnclosingRequest) requestBase;

      // Retrieve the entity
      final HttpEntity entity = requestWithBody.getEntity();

      try {
        // The body is read as UTF-8, matching the charset the subclasses use when they set their
        // StringEntity.
        final String body = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
        requestTab.put("Body", body);
      } catch (final IOException e) {
        // On a read failure, the map keeps the URI, method, protocol and headers but has no Body
        // key.
        return requestTab;
      }
    }

    return requestTab;
  }

  /**
   * Both checked exceptions are declared here so that the multi-catch in getRequestDetails covers
   * whatever a subclass may throw.
   */
  @Override
  protected abstract HttpRequestBase createRequestBase() throws UnsupportedEncodingException, URISyntaxException;
}
