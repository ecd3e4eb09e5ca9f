/*
 * Obtains an OAuth2 client-credentials access token for a Dynamics instance and turns every
 * outcome into an AuthorizationResponse instead of throwing. Both public entry points share one
 * private flow: it checks the instance URL, posts a form body built from the inputs to the
 * tenant's token endpoint, and parses the token from a 200 reply. For validation it then also
 * fetches the instance's service document with that token over the same HTTP client. Non-200
 * replies become typed exceptions, and any failure in the flow is mapped to localized execution
 * and designer errors.
 */
package com.talsatra.connectedsystems.templates.dynamics.authenticator;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsAuthenticator;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsInputs;
import com.talsatra.connectedsystems.templates.common.ExceptionToIntegrationErrorMapper;
import com.talsatra.connectedsystems.templates.common.HttpResponseParser;
import com.talsatra.connectedsystems.templates.common.exceptions.HttpErrorCodeException;
import com.talsatra.connectedsystems.templates.common.exceptions.HttpStatusCodeException;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ProxyAuthenticationRequiredException;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicsClientCredentialAuthenticator extends ClientCredentialsAuthenticator {
  /**
   * Dynamics authentication endpoint
   */
  private static final String AUTH_URL_TEMPLATE = "https://login.microsoftonline.com/%s/oauth2/token";

  /**
   * dynamics required parameters
   */
  private static final String GRANT_TYPE = "grant_type";
  /**
   * Fixed grant value sent under GRANT_TYPE, so each request asks for a token issued to the
   * application itself rather than to a user.
   */
  private static final String GRANT_TYPE_INPUT = "client_credentials";
  private static final String CLIENT_ID = "client_id";
  private static final String CLIENT_SECRET = "client_secret";
  private static final String RESOURCE = "resource";
  Logger logger = LoggerFactory.getLogger(DynamicsClientCredentialAuthenticator.class);

  public DynamicsClientCredentialAuthenticator(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      ResponseParser responseParser) {
    super(httpClientFactory, responseParser);
  }

  @Override
  public AuthorizationResponse<IntegrationError> getAccessToken(ClientCredentialsInputs inputs,
      ExecutionContext executionContext) {
    return getAccessToken(inputs, executionContext, false);
  }

  public AuthorizationResponse<IntegrationError> validateCredentials(ClientCredentialsInputs inputs, ExecutionContext executionContext) {
    return getAccessToken(inputs, executionContext, true);
  }

  /**
   * shouldValidateEndpoint is false for getAccessToken and true for validateCredentials, so only
   * validation costs a second request.
   */
  private AuthorizationResponse<IntegrationError> getAccessToken(ClientCredentialsInputs inputs, ExecutionContext executionContext,
      boolean shouldValidateEndpoint) {
    final Localizer localizer = new DynamicsLocalizer(executionContext.getDesignerLocale());
    AuthorizationResponse<IntegrationError> authResponse;
    // Try-with-resources keeps the client open until validateEndpoint has finished, so the
    // service-document call goes through the same proxy configuration before the client is closed.
    try (InternalHttpClient httpClient = httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
      // Runs before any request, so a malformed instanceUrl fails with MalformedURLException or
      // URISyntaxException and reaches the catch block without touching the network.
      validateDomainUrlString(inputs.getValue("instanceUrl"));
      final URL url = new URL(String.format(AUTH_URL_TEMPLATE, inputs.getValue("directoryId")));
      // The multi-argument URI constructor quotes illegal characters in the components, so a
      // directoryId containing, for example, a space is escaped in the path instead of breaking
      // the request.
      final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
      final HttpPost post = new HttpPost(uri);
      final HttpEntity httpEntity = createHttpEntity(inputs);
      post.setEntity(httpEntity);
      final HttpResponse response = httpClient.execute(post);
      Integer statusCode = response.getStatusLine().getStatusCode();
      // Integer is unboxed for this comparison, so the check is by value, not by reference.
      if (statusCode != HttpStatus.SC_OK) {
        throw createDynamicsFailureException(localizer, response, statusCode);
      }
      String accessToken = responseParser.parseTokenResponse(response);
      authResponse = AuthorizationResponse.success(accessToken);
      // The success response is already assigned here, but a failure during validation lands in
      // the catch block, which overwrites it with an error.
      if (shouldValidateEndpoint) {
        validateEndpoint(inputs.getValue("instanceUrl"), accessToken, httpClient);
      }
    } catch (URISyntaxException | IOException | ClientCredentialsBaseException e) {
      // Only a ResponseSizeException is logged with its stack trace; every caught exception is
      // still mapped to an error below.
      if (e instanceof ResponseSizeException) {
        logger.error(e.getMessage(), e);
      }
      // Both localizers use the designer locale, so execution and designer messages come out in
      // the same language.
      final ExceptionToIntegrationErrorMapper mapper = new ExceptionToIntegrationErrorMapper(executionContext,
          new DynamicsLocalizer(executionContext.getDesignerLocale()), new DynamicsLocalizer(executionContext.getDesignerLocale()));
      final ErrorTuple<IntegrationError> errors = mapper.getIntegrationErrorForException(e);
      authResponse = AuthorizationResponse.error(errors.getExecutionError(), errors.getDesignerError());
    }
    return authResponse;
  }

  /**
   * Builds and throws away the URL and URI; the method exists only for the exceptions those
   * constructors raise on bad input.
   */
  private void validateDomainUrlString(String resourceUrl) throws URISyntaxException, MalformedURLException {
    final URL url = new URL(resourceUrl);
    new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
        url.getRef());
  }

  /**
   * A 407 reply is classified before the body is parsed. Otherwise the body decides: a reply
   * carrying error_codes becomes an HttpErrorCodeException, and anything else falls back to a
   * plain status-code exception.
   */
  private ClientCredentialsBaseException createDynamicsFailureException(Localizer localizer, HttpResponse response, Integer statusCode)
      throws IOException {
    if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
      return new ProxyAuthenticationRequiredException();
    }
    final FormattedHttpResponse formattedResponse = new HttpResponseParser().parseHttpResponse(response, localizer);
    ArrayList errorCodes = (ArrayList) formattedResponse.getResponseMap().get("error_codes");
    if (errorCodes != null) {
      return buildHttpErrorCodeException(errorCodes, statusCode);
    }
    return new HttpStatusCodeException(statusCode);
  }

  private HttpErrorCodeException buildHttpErrorCodeException(ArrayList errorCodes, Integer statusCode) {
    // Only the first code is reported. For example, error_codes [7000215] with status 401 gives an
    // exception holding 401 and "7000215".
    Integer errorCode = (Integer) errorCodes.get(0);
    return new HttpErrorCodeException(statusCode, Objects.toString(errorCode), "");
  }

  @Override
  public HttpEntity createHttpEntity(ClientCredentialsInputs inputs) throws UnsupportedEncodingException {
    final List<NameValuePair> nameValuePairList = new ArrayList<>();
    // Inputs of any other class get no pairs, so the request is sent with an empty form body.
    if (inputs instanceof DynamicsClientCredentialsInputs) {
      nameValuePairList.add(new BasicNameValuePair(GRANT_TYPE, GRANT_TYPE_INPUT));
      nameValuePairList.add(new BasicNameValuePair(CLIENT_ID, inputs.getValue("applicationId")));
      nameValuePairList.add(new BasicNameValuePair(CLIENT_SECRET, inputs.getValue("clientSecret")));
      // The instance URL is sent as the resource, so the token is issued for that instance.
      nameValuePairList.add(new BasicNameValuePair(RESOURCE, inputs.getValue("instanceUrl")));
    }
    return new UrlEncodedFormEntity(nameValuePairList);
  }

  private void validateEndpoint(String url, String accessToken, InternalHttpClient httpClient) throws ClientCredentialsBaseException,
      IOException {
    // The path is appended directly to instanceUrl, so the value is used exactly as given, apart
    // from the trimming done when the inputs were built.
    final HttpGet getServiceDocument = new HttpGet(url + "/api/data/v9.0");
    getServiceDocument.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    final HttpResponse response = httpClient.execute(getServiceDocument);
    String context = responseParser.parseServiceDocument(response);
    // A null or empty context counts as failure even on a reachable endpoint, and the exception is
    // caught and mapped like the others.
    if (context == null || context.isEmpty()) {
      throw new MissingServiceDocumentException();
    }
  }
}
