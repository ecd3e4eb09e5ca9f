package com.talsatra.connectedsystems.templates.common;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.function.Function;

import org.apache.http.HttpEntity;

/**
 * Base class for any OAuth implementation that requires a Client ID and Client Secret
 */
public abstract class ClientCredentialsAuthenticator {

  /**
   * Takes the connection's proxy configuration and returns the HTTP client that token requests go
   * through. It is held as a function so a client can be built for whichever proxy settings are
   * supplied.
   */
  public final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  public final ResponseParser responseParser;

  /**
   * Both collaborators are stored as given, with no null check. Subclasses reach them through the
   * public final fields.
   */
  public ClientCredentialsAuthenticator(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      ResponseParser responseParser) {
    this.httpClientFactory = httpClientFactory;
    this.responseParser = responseParser;
  }

  /**
   * Gets an Access Token
   * @param inputs Secrets or other specific connection parameters specific to the Authentication mechanism being used
   * @param context Execution context of the integration
   */
  public abstract AuthorizationResponse<IntegrationError> getAccessToken(ClientCredentialsInputs inputs,
      ExecutionContext context);

  /**
   * Creates an HTTP Entity with the connection parameters needed to authenticate
   * @param inputs Secrets or other specific connection parameters specific to the Authentication mechanism being used
   */
  public abstract HttpEntity createHttpEntity(ClientCredentialsInputs inputs) throws UnsupportedEncodingException;
}
