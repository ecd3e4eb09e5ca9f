/*
 * Builds the response part of an integration's diagnostic. A non-null result becomes
 * pretty-printed JSON under a localized key, and a null result gives an empty map. A failure
 * without a result shows the exception's class name and message instead.
 */
package com.talsatra.invocation.generics;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the response as pretty-printed JSON under the bundle's "responseMap.jsonResponse" text, and
 * a failure without a response as its exception.
 *
 * @param <T> the invocation's result
 */
public class GenericResponseDetailsProvider<T> implements ResponseDetailsProvider<T> {

  private final Localizer localizer;

  public GenericResponseDetailsProvider(final Localizer localizer) {
    this.localizer = localizer;
  }

  public Localizer getLocalizer() {
    return localizer;
  }

  @Override
  public Map<String, Object> getResponseDetails(final T response) {
    if (response == null) {
      return Collections.emptyMap();
    }
    String json;
    try {
      // Jackson serializes the result's properties. If serialization fails, a localized notice
      // stands in place of the JSON.
      json = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(response);
    } catch (JsonProcessingException e) {
      json = localizer.getText("responseMap.jsonProcessingFailure");
    }
    return Collections.singletonMap(localizer.getText("responseMap.jsonResponse"), json);
  }

  @Override
  public Map<String, Object> getResponseDetails(final T response, final Exception exception) {
    // When there is a result alongside a failure, it is shown the same way as on success.
    if (response != null) {
      return getResponseDetails(response);
    }
    final Map<String, Object> details = new LinkedHashMap<>();
    // These keys are fixed English text, not localized; the exception must not be null here.
    details.put("Exception", exception.getClass().getName());
    details.put("Message", exception.getMessage());
    return details;
  }
}
