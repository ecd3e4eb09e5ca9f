/*
 * Client for configuration lookups that passes successful responses through. A failed response is
 * rebuilt as a fresh error carrying only the title, message and detail from the "error" map in its
 * designer diagnostic data.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.utils;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ExecutorFactory;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.util.Map;

public class GetConfigurationClient<TInput, TOutput> extends AbstractClient<TInput, TOutput> {

  public GetConfigurationClient(final ExecutorFactory<TInput, TOutput> executorFactory) {
    super(executorFactory);
  }

  @Override
  protected IntegrationResponse postProcess(final IntegrationResponse response) {
    if (response.isSuccess()) {
      return response;
    }

    final Map<String, Object> data = response.getIntegrationDesignerDiagnostic().getData();

    // Any value stored under "error" must be a Map, or the assignment throws ClassCastException.
    @SuppressWarnings("unchecked")
    final Map<String, Object> errorMap = (Map<String, Object>) data.get("error");

    IntegrationError.IntegrationErrorBuilder builder = IntegrationError.builder();

    // Without an "error" entry the error is built with nothing set, and the rest of the diagnostic
    // data is dropped either way.
    if (errorMap != null) {
      builder = builder.title((String) errorMap.get("errorTitle"))
          .message((String) errorMap.get("errorMessage"))
          .detail((String) errorMap.get("errorDetail"));
    }

    return IntegrationResponse.forError(builder.build()).build();
  }
}
