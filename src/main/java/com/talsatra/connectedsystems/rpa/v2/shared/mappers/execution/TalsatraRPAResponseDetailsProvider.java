/*
 * Builds error details for RPA calls from the HTTP status code and the stored response body. The
 * overload that takes an exception uses these details whenever a response exists, and defers to
 * the parent only when the response is null.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.http.StatusLine;

/**
 * This class overrides the default implementation of the GenericResponseDetailsProvider to include the status code
 * in an invocation error response.
 */
public class TalsatraRPAResponseDetailsProvider extends GenericResponseDetailsProvider<AdaptedHttpResponse> {
  public TalsatraRPAResponseDetailsProvider(Localizer localizer) {
    super(localizer);
  }

  @Override
  public Map<String, Object> getResponseDetails(AdaptedHttpResponse adaptedHttpResponse) {
    // The keys are fixed labels; Body is the compact JSON text kept by AdaptedHttpResponseImpl.
    Map<String, Object> errorDetails = Maps.newHashMap();
    StatusLine statusLine = adaptedHttpResponse.getStatusLine();
    errorDetails.put("Status Code", statusLine.getStatusCode());
    errorDetails.put("Body", adaptedHttpResponse.getResponseAsString());
    return errorDetails;
  }

  @Override
  public Map<String, Object> getResponseDetails(AdaptedHttpResponse response, Exception exception) {
    // When a response is present, the exception is not included in the result.
    if (response == null) {
      return super.getResponseDetails(null, exception);
    }
    return getResponseDetails(response);
  }
}
