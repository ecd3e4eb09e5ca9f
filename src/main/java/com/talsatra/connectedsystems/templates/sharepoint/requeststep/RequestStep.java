/*
 * Defines one request step. createRequest builds a Request from a typed input context, and
 * mapResponse turns the integration response into the output context that is handed onward.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

public interface RequestStep<TInput extends RequestStepContext, TOut extends RequestStepContext> {
  Request createRequest(TInput context) throws URISyntaxException, MalformedURLException;
  /**
   * The parameter is the base context type, not TInput.
   */
  TOut mapResponse(RequestStepContext context, IntegrationResponse response);
}
