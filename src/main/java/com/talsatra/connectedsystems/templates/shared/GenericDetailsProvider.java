/*
 * Turns a FormattedHttpResponse into an ordered map for display: the status line first, then each
 * header, then the body parsed again from its formatted text. An IOException from that parse is
 * caught in getResponseDetails and replaced by a single localized key/value entry, so callers
 * never see it. The overload that takes an exception ignores it and builds the same map.
 */
package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.StatusLine;

/**
 * Builds response details from the status line, headers and JSON body of a FormattedHttpResponse.
 */
public class GenericDetailsProvider implements ResponseDetailsProvider<FormattedHttpResponse> {
  /**
   * Used only to build the fallback entry when the body can't be parsed as JSON.
   */
  private final Localizer localizer;

  public GenericDetailsProvider(final Localizer localizer) {
    this.localizer = localizer;
  }

  public Localizer getLocalizer() {
    return this.localizer;
  }

  @Override
  public Map<String, Object> getResponseDetails(final FormattedHttpResponse result) {
    try {
      return getResponseMap(result);
    } catch (final IOException e) {
      return ImmutableMap.of(getLocalizer().getText("responseMap.jsonResponse"), getLocalizer().getText("responseMap.jsonProcessingFailure"));
    }
  }

  @Override
  public Map<String, Object> getResponseDetails(final FormattedHttpResponse delegateResponse, final Exception exception) {
    // The exception argument plays no part; the details come from the response alone.
    return getResponseDetails(delegateResponse);
  }

  private Map<String, Object> getResponseMap(FormattedHttpResponse formattedHttpResponse) throws IOException {
    // A null response yields an empty map rather than an error.
    if (null == formattedHttpResponse) {
      return Collections.emptyMap();
    }

    // Insertion order is kept, so the status line comes first, then the headers, then Body.
    final Map<String, Object> responseMap = new LinkedHashMap<>();
    final StatusLine statusLine = formattedHttpResponse.getStatusLine();

    // The reason phrase is left out; an HTTP/1.1 response with code 200 gives "HTTP/1.1 200".
    responseMap.put("Status Line", String.format("%s %s", statusLine.getProtocolVersion(), statusLine.getStatusCode()));
    // Header names become keys, so a repeated header name keeps only its last value.
    Arrays.stream(formattedHttpResponse.getHeaders()).forEach(h -> responseMap.put(h.getName(), h.getValue()));

    // For an unrecognized content type this text is a localized message rather than JSON, so
    // parsing it can throw and the whole map is replaced by the fallback entry.
    if(formattedHttpResponse.getFormattedResponseBody() != null){
      responseMap.put("Body", retrieveResponseBodyFromJson(formattedHttpResponse.getFormattedResponseBody()));
    }
    return responseMap;
  }

  /**
   * The text must hold a JSON object at top level; an array or scalar makes readValue throw.
   */
  private Map<String, Object> retrieveResponseBodyFromJson(String jsonString) throws IOException {
    final ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(jsonString,  new TypeReference<Map<String, Object>>() { });
  }
}
