/*
 * Converts an Apache HTTP response into a PojoResponse. map collects the status line, headers and
 * content type, parses the body as one JSON object, and hands it to the subclass's
 * adaptResponseMap. The adapted map, the re-serialized body and the HTTP metadata go into an
 * AdaptedHttpResponseImpl, paired with the top-level invocationResult.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.AdaptedHttpResponseImpl;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public abstract class HttpResponseAdapter implements HttpResponseMapper<PojoResponse<AdaptedHttpResponse>> {
  protected static final String INVOCATION_RESULT_KEY = "invocationResult";

  @Override
  public PojoResponse<AdaptedHttpResponse> map(HttpResponse response) throws IOException {
    final StatusLine statusLine = response.getStatusLine();
    final List<Header> headers = Lists.newArrayList(response.getAllHeaders());
    final HttpEntity entity = response.getEntity();
    // The response needs an entity with a Content-Type header, since getValue is called on it
    // directly.
    final String contentType = entity.getContentType().getValue();
    // The body is decoded as UTF-8 whatever charset the header names.
    final Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
    // A body that is not a JSON object makes getAsJsonObject throw IllegalStateException.
    final JsonObject jsonMap = new JsonParser().parse(reader).getAsJsonObject();

    final Map<String, Object> responseMap = adaptResponseMap(jsonMap);
    // The stored string comes from jsonMap.toString(), so it is compact JSON rather than the exact
    // bytes received.
    return new PojoResponse<>(jsonMap.get(INVOCATION_RESULT_KEY).getAsString(), new AdaptedHttpResponseImpl(responseMap, jsonMap.toString(), contentType, headers, statusLine));
  }

  protected abstract Map<String, Object> adaptResponseMap(JsonObject jsonMap);
}
