/*
 * Extends the base step context with the request digest that the write steps cast for.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

public class RequiresDigestStepContext extends RequestStepContext {
  private String requestDigest;

  public RequiresDigestStepContext(String requestDigest, RequestStepContext context) {
    // Copies the three base values through the super constructor, which also works out the subsite
    // flag again from the same configuration.
    super(context.getResourceUrl(), context.getIntegration(), context.getExecutionContext());
    this.requestDigest = requestDigest;
  }

  public String getRequestDigest() {
    return requestDigest;
  }

}
