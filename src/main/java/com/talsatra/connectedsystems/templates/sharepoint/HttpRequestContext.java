/*
 * Normalizes a relative endpoint, the site resource URL and an optional subsite taken from a step
 * context, then joins them into the request URI; subclasses add request-specific data.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequestStepContext;

import java.net.URI;
import java.net.URISyntaxException;

/*
 * Request context for HTTP requests.
 */
public abstract class HttpRequestContext {

  private final String endpoint;
  private final String resourceUrl;
  private final String subsitePath;
  private final boolean useSubsite;

  protected HttpRequestContext(final String endpoint, final RequestStepContext ctx)
  {
    // Strip leading slash.
    this.endpoint = endpoint.startsWith("/") ? endpoint.substring(1) : endpoint;

    // Only one trailing slash is removed here, and only one leading slash from the endpoint above,
    // so getURI can join the parts with a single '/'.
    final String originalResourceUrl = ctx.getResourceUrl();
    // Strip trailing slash.
    resourceUrl = originalResourceUrl.endsWith("/") ? originalResourceUrl.substring(0, originalResourceUrl.length() - 1) : originalResourceUrl;
    subsitePath = (String) ctx.getIntegration().getValue("subsite");
    useSubsite = ctx.getUseSubsite();
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getResourceUrl() {
    return resourceUrl;
  }

  public String getSubsitePath() {
    return PathEncoder.trimAndStrip(subsitePath);
  }

  public boolean isSubsiteRequired() {
    return useSubsite;
  }

  /**
   * Example: resource URL "R/", subsite " /team/ " and endpoint "/_api/web" give "R/team/_api/web"
   * when the subsite is used, otherwise "R/_api/web".
   */
  public URI getURI() throws URISyntaxException {
    if (isSubsiteRequired()) {
      return new URI(getResourceUrl() + "/" + getSubsitePath() + "/" + getEndpoint());
    } else {
      return new URI(getResourceUrl() + "/" + getEndpoint());
    }
  }
}
