/*
 * Obtains a SharePoint access token by posting a client-credentials form to the token endpoint of
 * the configured directory. The two public methods share one private method: getAccessToken only
 * fetches a token, while validateCredentials also probes the instance URL for a request digest
 * using that token. Each call builds a fresh HTTP client from the context's proxy settings and
 * closes it when done. URL, I/O and credential exceptions are caught and turned into error
 * responses through ClientCredentialsExceptionMapper rather than thrown.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.sharepoint.ClientCredentialsExceptionMapper;
import com.talsatra.connectedsystems.templates.sharepoint.ExecutionContextImpl;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointClientCredentialsConnectedSystem;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCredentialsAuthenticator implements CredentialsAuthenticator {
  /**
   * Called once per token request with the context's proxy configuration.
   */
  private Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  private final ResponseParser responseParser;
  /**
   * The logger is named after the connected system class, not this one.
   */
  Logger logger = LoggerFactory.getLogger(SharePointClientCredentialsConnectedSystem.class);

  public ClientCredentialsAuthenticator(Function<ProxyConfigurationData,
      InternalHttpClient> httpClientFactory, ResponseParser responseParser) {
    this.httpClientFactory = httpClientFactory;
    this.responseParser = responseParser;
  }

  @Override
  public AuthorizationResponse<IntegrationError> getAccessToken(
      AbstractClientCredentialInputs inputs, ExecutionContext executionContext) {
    // Fetches a token without the digest probe.
    return getAccessToken(inputs, executionContext, false);
  }

  @Override
  public AuthorizationResponse<IntegrationError> validateCredentials(
      AbstractClientCredentialInputs inputs, ExecutionContext executionContext) {
    // Fetches a token and then runs the digest probe as well.
    return getAccessToken(inputs, executionContext, true);
  }

  private AuthorizationResponse<IntegrationError> getAccessToken(AbstractClientCredentialInputs inputs,
                                                                 ExecutionContext executionContext,
                                                                 boolean shouldValidateEndpoint) {
    AuthorizationResponse<IntegrationError> authResponse;
    // try-with-resources closes the client after both the token request and the optional digest
    // probe.
    try (InternalHttpClient httpClient =
             httpClientFactory.apply(executionContext.getProxyConfigurationData())) {

      // The directory ID becomes part of the endpoint path; getAuthResponse later quotes illegal
      // characters through URL to URI conversion.
      String endpoint = String.format("https://accounts.accesscontrol.windows.net/%s/tokens/OAuth/2", inputs.getDirectoryId());
      HttpEntity httpEntity = createHttpEntity(inputs);

      authResponse = AuthenticatorHelper.getAuthResponse(inputs, endpoint, httpClient, httpEntity, responseParser);
      // The probe runs only after a successful token fetch, with the new token wrapped into an
      // ExecutionContextImpl so the digest request is authorized.
      if (authResponse.isSuccess() && shouldValidateEndpoint) {
        AuthenticatorHelper.validateEndpoint(inputs.getInstanceUrl(),
            new ExecutionContextImpl(executionContext, authResponse.getAccessToken()),
            httpClient, responseParser);
      }
    } catch (URISyntaxException | IOException | ClientCredentialsBaseException e) {
      // Runtime exceptions outside the three caught types are not converted here.
      authResponse = AuthenticatorHelper.handleException(logger, e, new ClientCredentialsExceptionMapper(executionContext));
    }
    return authResponse;
  }

  private HttpEntity createHttpEntity(AbstractClientCredentialInputs inputs) throws UnsupportedEncodingException, MalformedURLException {
    // Runs before getAuthResponse validates the instance URL, so a malformed instance URL fails
    // here with MalformedURLException, caught as an IOException.
    String host = new URL(inputs.getInstanceUrl()).getHost();

    List<NameValuePair> nameValuePairList = new ArrayList<>();
    nameValuePairList.add(new BasicNameValuePair("grant_type", "client_credentials"));
    // client_id joins the application and directory IDs with '@', e.g. "app1" and "dir1" give
    // "app1@dir1".
    nameValuePairList.add(new BasicNameValuePair("client_id", inputs.getApplicationId() + "@" + inputs.getDirectoryId()));
    nameValuePairList.add(new BasicNameValuePair("client_secret", inputs.getClientSecret()));
    // resource is the fixed prefix, '/', the instance host and '@' plus directory ID, e.g. host
    // "site.example.com" gives "<prefix>/site.example.com@dir1".
    nameValuePairList.add(new BasicNameValuePair("resource", "00000003-0000-0ff1-ce00-000000000000/" + host + "@" + inputs.getDirectoryId()));

    // The pairs are sent as an application/x-www-form-urlencoded body.
    return new UrlEncodedFormEntity(nameValuePairList);
  }
}
