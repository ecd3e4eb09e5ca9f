package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * Builds Apache HttpClient requests that carry the execution context's bearer token and verbose
 * OData JSON headers.
 */
public class SharePointRequestFactory {

  /**
   * This value is sent as both the Accept and the content-type header.
   */
  public static final String ACCEPT_JSON_VALUE = "application/json;odata=verbose";
  public static final String ACCEPT_HEADER_KEY = "Accept";
  public static final String AUTHORIZATION_HEADER_KEY = "Authorization";
  public static final String TOKEN_HEADER_TEMPLATE = "Bearer %s";
  public static final String X_REQUEST_DIGEST_KEY =  "X-RequestDigest";
  public static final String CONTENT_TYPE_HEADER = "content-type";
  public static final String X_HTTP_METHOD = "X-HTTP-Method";

  private final ExecutionContext executionContext;
  public SharePointRequestFactory(ExecutionContext executionContext) {
    this.executionContext = executionContext;
  }

  /**
   * Create a write/post request to sharepoint
   * @param httpWriteRequestContext The request context
   * @return The HttpPost Object for the request
   * */
  public HttpPost createWriteRequest(HttpWriteRequestContext httpWriteRequestContext) throws URISyntaxException {

    URI uri = httpWriteRequestContext.getURI();
    HttpPost post = getHttpPostWithHeaders(httpWriteRequestContext.getRequestDigest(), uri);
    // Every write carries If-Match. The context's etag must not be null, because getETagValue
    // calls equals on it.
    post.addHeader(HttpHeaders.IF_MATCH, getETagValue(httpWriteRequestContext));
    post.setEntity(httpWriteRequestContext.getBody());

    // Added only when the context names a method, so the POST then carries that verb in
    // X-HTTP-Method.
    if(httpWriteRequestContext.getMethod() != null) {
      post.addHeader(X_HTTP_METHOD, httpWriteRequestContext.getMethod());
    }

    return post;
  }

  /**
   * Create a get/read request to sharepoint
   * @param requestContext The request context
   * @return The HttpGet object for the request
   * */
  public HttpGet createHttpReadRequest(HttpReadRequestContext requestContext) throws URISyntaxException {
      return getHttpGetWithHeaders(requestContext.getURI());
  }

  /**
   * Creat a fetch request for the digest for the given site
   * @param resourceUrl The resource url for sharepoint
   * @return The HttpPost object for the request
   * */
  public HttpPost createFetchDigestRequest(String resourceUrl) {
    HttpPost endpointRequest = new HttpPost(resourceUrl + "/_api/contextinfo");
    endpointRequest.setHeader(ACCEPT_HEADER_KEY, ACCEPT_JSON_VALUE);
    setAuthHeader(endpointRequest, executionContext);
    return endpointRequest;
  }

  private HttpPost getHttpPostWithHeaders(String formDigestValue, URI uri) {
    HttpPost post = new HttpPost(uri);
    Header requestDigestHeader = new BasicHeader(X_REQUEST_DIGEST_KEY, formDigestValue);
    post.addHeader(requestDigestHeader);
    setAuthHeader(post, executionContext);
    post.setHeader(CONTENT_TYPE_HEADER, ACCEPT_JSON_VALUE);
    post.setHeader(ACCEPT_HEADER_KEY, ACCEPT_JSON_VALUE);
    return post;
  }

  private HttpGet getHttpGetWithHeaders(URI uri) {
    HttpGet get = new HttpGet(uri);
    setAuthHeader(get , executionContext);
    get.setHeader(ACCEPT_HEADER_KEY , ACCEPT_JSON_VALUE);
    return get;
  }

  private void setAuthHeader(HttpRequestBase httpRequestBase, ExecutionContext executionContext) {
    // The token must be present, since get on an empty Optional throws NoSuchElementException.
    // setHeader replaces any earlier Authorization header.
    Optional<String> optionalAccessToken = executionContext.getAccessToken();
    Header auth = new BasicHeader(AUTHORIZATION_HEADER_KEY, String.format(TOKEN_HEADER_TEMPLATE,
            optionalAccessToken.get()));
    httpRequestBase.setHeader(auth);
  }

  /**
   * Format the etag for the If-Match header: "*" and already quoted values are kept, others get wrapped in quotes
   * @param context The write request context holding the etag
   * @return The etag value to send
   */
  public String getETagValue(HttpWriteRequestContext context) {
    String eTag = context.getEtag();
    // "*" is matched before trimming, so " * " is trimmed and then quoted to "\"*\"". An etag like
    // abc becomes "\"abc\"", and "\"abc\"" is kept as it is.
    if (eTag.equals("*")) {
      return eTag;
    }
    eTag = eTag.trim();
    if (eTag.startsWith("\"") && eTag.endsWith("\"")) {
      return eTag;
    } else {
      return String.format("\"%s\"", eTag);
    }
  }
}
