/*
 * Defines how client credential inputs and an execution context become an AuthorizationResponse,
 * either for plain token retrieval or for credential validation, which may do more checks.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

public interface CredentialsAuthenticator {
  /**
   * Returns the token or an error inside the response.
   */
  AuthorizationResponse<IntegrationError> getAccessToken(AbstractClientCredentialInputs inputs, ExecutionContext executionContext);
  /**
   * Same inputs as getAccessToken, for checking that credentials work.
   */
  AuthorizationResponse<IntegrationError> validateCredentials(AbstractClientCredentialInputs inputs, ExecutionContext executionContext);
}
