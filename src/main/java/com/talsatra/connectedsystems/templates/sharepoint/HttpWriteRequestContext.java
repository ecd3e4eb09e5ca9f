/*
 * Extends the request context with a write method, body and ETag, set through chainable setters
 * that return this; the request digest is read from the digest-aware step context on each call.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templates.sharepoint.requeststep.RequiresDigestStepContext;

import org.apache.http.HttpEntity;

/*
 * Context for HTTP Write Requests
 */
public final class HttpWriteRequestContext extends HttpRequestContext {

  private static final String DEFAULT_ETAG = "*";
  private String method;
  private String etag;
  private HttpEntity body;
  private final RequiresDigestStepContext digestStepContext;

  public HttpWriteRequestContext(final String endpoint, final RequiresDigestStepContext ctx)
  {
    super(endpoint, ctx);
    digestStepContext = ctx;
  }

  public HttpEntity getBody() {
    return body;
  }

  public HttpWriteRequestContext body(HttpEntity body) {
    this.body = body;
    return this;
  }

  public String getRequestDigest() {
    return digestStepContext.getRequestDigest();
  }

  public String getMethod() {
    return method;
  }

  public HttpWriteRequestContext method(String method) {
    this.method = method;
    return this;
  }

  /**
   * Callers get "*" unless etag(...) was given a non-null value; passing null restores that
   * default.
   */
  public String getEtag() {
    return etag == null ? DEFAULT_ETAG : etag;
  }

  public HttpWriteRequestContext etag(String etag) {
    this.etag = etag;
    return this;
  }
}
