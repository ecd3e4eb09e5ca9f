/*
 * Holds the secret-based client credential fields: application ID, client secret, directory ID and
 * instance URL. fromConnectedSystem reads them from the connected system configuration and fills
 * them through fluent setters that each return this. The certificate-only getters (thumbprint,
 * private key, password) always throw UnsupportedOperationException, so only callers on the
 * secret-based path should use this type.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;

public final class ClientCredentialsInputs extends AbstractClientCredentialInputs {
  private String applicationId;
  private String clientSecret;
  private String directoryId;
  private String instanceUrl;

  public static AbstractClientCredentialInputs fromConnectedSystem(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
    // The configuration is built from the descriptor and context with null as its second argument,
    // and each value is cast to String.
    SimpleConfiguration connectedSystem = SimpleConfiguration.from(configDescriptor, null, executionContext);
    // The setters return this, so the four values are set in one chain.
    return new ClientCredentialsInputs()
        .setApplicationId((String) connectedSystem.getValue("applicationId"))
        .setClientSecret((String) connectedSystem.getValue("clientSecret"))
        .setInstanceUrl((String) connectedSystem.getValue("instanceUrl"))
        .setDirectoryId((String) connectedSystem.getValue("directoryId"));
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  /**
   * Returns this so calls can be chained.
   */
  public ClientCredentialsInputs setApplicationId(String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  @Override
  public String getClientSecret() { return clientSecret; }

  /**
   * Returns this so calls can be chained.
   */
  public ClientCredentialsInputs setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  @Override
  public String getDirectoryId() {
    return directoryId;
  }

  /**
   * This input type has no certificate, so the thumbprint, private key and password getters always
   * throw.
   */
  @Override
  public String getThumbprint() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPrivateKey() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPassword() { throw new UnsupportedOperationException(); }

  /**
   * Returns this so calls can be chained.
   */
  public ClientCredentialsInputs setDirectoryId(String directoryId) {
    this.directoryId = directoryId;
    return this;
  }

  @Override
  public String getInstanceUrl() {
    return instanceUrl;
  }

  /**
   * Returns this so calls can be chained; the value is later used for the token resource host and
   * the digest probe.
   */
  public ClientCredentialsInputs setInstanceUrl(String instanceUrl) {
    this.instanceUrl = instanceUrl;
    return this;
  }
}
