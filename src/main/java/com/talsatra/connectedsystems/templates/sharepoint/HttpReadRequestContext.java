/*
 * Read-side request context that adds nothing to the base; it only builds the endpoint and URL
 * state from a step context.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;

/*
 * Request context for HTTP read requests.
 */
public final class HttpReadRequestContext extends HttpRequestContext {

  public HttpReadRequestContext(final String endpoint, final RequestStepContext ctx) {
    super(endpoint, ctx);
  }
}
