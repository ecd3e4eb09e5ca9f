/*
 * Shared base for executors whose result is an AdaptedHttpResponse. Subclasses only build the
 * Apache HTTP request in createRequestBase, and getRequestDetails turns that request into a flat
 * map for display. The map holds the decoded URI, the method, the protocol, every header with
 * Authorization masked, and the body when the request carries one. A failure while building,
 * decoding or reading returns what has been collected so far instead of throwing.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.executors.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.executors.BaseExecutor;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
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
 * Abstract class that encapsulates common character of HttpResponse type executors.
 */
public abstract class HttpResponseBaseExecutor extends BaseExecutor<AdaptedHttpResponse> {

  @VisibleForTesting
  public HttpResponseBaseExecutor(HttpClientFactory httpClientFactory, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory,
      HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> responseMapper) {
    super(httpClientFactory, executionContext, localizerFactory, responseMapper);
  }

  @Override
  public Map<String, Object> getRequestDetails() {
    final Map<String, Object> requestTab = Maps.newHashMap();

    HttpRequestBase requestBase;
    try {
      requestBase = this.createRequestBase();
    } catch (UnsupportedEncodingException | URISyntaxException e) {
      return requestTab;
    }

    RequestLine requestLine = requestBase.getRequestLine();
    String decodedURL;
    try {
      // Percent escapes are decoded for readability, so executionId=a%20b is shown as
      // executionId=a b. URLDecoder also turns '+' into a space.
      decodedURL = URLDecoder.decode(requestLine.getUri(), StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      return requestTab;
    }
    requestTab.put("URI", decodedURL);
    requestTab.put("Method", requestLine.getMethod());
    requestTab.put("Protocol", requestLine.getProtocolVersion().toString());
    // The filter matches the header name exactly, including case. The fixed mask below is always
    // written, even when the request had no Authorization header.
    Stream.of(requestBase.getAllHeaders()).filter(h -> !"Authorization".equals(h.getName()))
        .forEach(h -> requestTab.put(h.getName(), h.getValue()));
    requestTab.put("Authorization", "**********");

    // Add body
    // has a body
    if (requestBase instanceof HttpEntityEnclosingRequest) {
      HttpEntityEnclosingRequest requestWithBody = (HttpEntityEnclosingRequest) requestBase;
      HttpEntity entity = requestWithBody.getEntity();
      String body;
      try {
        // Reading the content consumes the entity stream. If the read fails, the map is returned
        // without a Body key.
        body = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
        requestTab.put("Body", body);
      } catch (IOException e) {
        return requestTab;
      }
    }

    return requestTab;
  }

  /**
   * Returns {@link HttpRequestBase} object that should be executed.
   * @return the base object
   */
  @Override
  protected abstract HttpRequestBase createRequestBase(
      ) throws UnsupportedEncodingException, URISyntaxException;
}
