/*
 * Provides static helpers shared by the credential authenticators. getAuthResponse posts a
 * prepared token request and wraps the parsed token. validateEndpoint then uses that token to ask
 * the SharePoint instance for a request digest, proving the endpoint accepts it. handleException
 * logs a failure and converts it into an error AuthorizationResponse through an ExceptionMapper.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.sharepoint.ExceptionMapper;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.InvalidUrlException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.MissingDigestException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;

public final class AuthenticatorHelper {

  /**
   * Private constructor, since only the static methods are used.
   */
  private AuthenticatorHelper() {}

  /**
   * Parses with URL and then rebuilds with the multi-argument URI constructor, which quotes
   * illegal characters; any parse or build failure is rethrown as InvalidUrlException.
   */
  private static void validateUrl(String urlStr) throws InvalidUrlException {
    try {
      URL url = new URL(urlStr);
      new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
          url.getPort(), url.getPath(), url.getQuery(), url.getRef());
    } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
      throw new InvalidUrlException(e);
    }
  }

  public static void validateEndpoint(String url, ExecutionContext executionContext,
                                      InternalHttpClient httpClient, ResponseParser responseParser)
      throws ClientCredentialsBaseException, IOException {
    // The URL is trimmed, so surrounding whitespace from configuration does not break the digest
    // request.
    url = url.trim();
    // The execution context given here is expected to carry the access token used for the digest
    // call.
    HttpPost requestDigestPost =
        new SharePointRequestFactory(executionContext).createFetchDigestRequest(url);
    HttpResponse response = httpClient.execute(requestDigestPost);
    String digest = responseParser.parseDigestResponse(response);
    // A null or empty digest counts as failure; on success the method just returns.
    if (digest == null || digest.isEmpty()) {
      throw new MissingDigestException();
    }
  }

  /**
   * Logs the exception with its stack trace and always returns an error response instead of
   * rethrowing.
   */
  public static AuthorizationResponse<IntegrationError> handleException(Logger logger, Exception e,
                                                                       ExceptionMapper mapper) {
    logger.error("Authentication failed with exception", e);
    ErrorTuple<IntegrationError> errors = mapper.getIntegrationError(e);

    return AuthorizationResponse.error(errors);
  }

  public static AuthorizationResponse<IntegrationError> getAuthResponse(AbstractClientCredentialInputs inputs, String endpoint,
                                                                        InternalHttpClient httpClient,
                                                                        HttpEntity httpEntity, ResponseParser responseParser)
      throws IOException, ClientCredentialsBaseException, URISyntaxException {
    // The endpoint passes through URL and URI for the same character quoting as validateUrl, but
    // failures here propagate as MalformedURLException or URISyntaxException.
    URL url = new URL(endpoint);
    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
        url.getPort(), url.getPath(), url.getQuery(), url.getRef());

    // The instance URL is checked before any network call, so a bad instance URL fails without
    // sending the token request.
    validateUrl(inputs.getInstanceUrl());

    HttpPost post = new HttpPost(uri);
    post.setEntity(httpEntity);
    HttpResponse response = httpClient.execute(post);

    // Whatever the parser returns is wrapped as success; only exceptions thrown from the parser or
    // the request lead to an error.
    String token = responseParser.parseTokenResponse(response);
    AuthorizationResponse<IntegrationError> authResponse = AuthorizationResponse.success(token);

    return authResponse;
  }
}
