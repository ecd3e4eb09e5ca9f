/*
 * Carries the endpoints, client and scope the platform uses for the authorization code flow, as
 * one value that cannot change once built. Callers set the fields on the mutable Builder and then
 * call build, which copies them across. The builder checks nothing, so any field not set stays
 * null.
 */
package com.talsatra.connectedsystems.templateframework.sdk.oauth;

/**
 * The settings with which the platform runs the OAuth 2.0 authorization code flow for a connected
 * system: where the user signs in, where the code is exchanged for a token, the client and the
 * scope.
 */
public final class OAuthConfigurationData {

  private final String authUrl;
  private final String tokenUrl;
  private final String clientId;
  private final String clientSecret;
  private final String scope;

  /**
   * Values are read from the builder once, here, so setting the builder again afterwards does not
   * change an object already built.
   */
  private OAuthConfigurationData(final Builder builder) {
    this.authUrl = builder.authUrl;
    this.tokenUrl = builder.tokenUrl;
    this.clientId = builder.clientId;
    this.clientSecret = builder.clientSecret;
    this.scope = builder.scope;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getAuthUrl() {
    return authUrl;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getScope() {
    return scope;
  }

  public static final class Builder {

    private String authUrl;
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private String scope;

    private Builder() {
    }

    /**
     * Each setter overwrites the earlier value, so the last call wins, and returns the builder for
     * chaining.
     */
    public Builder authUrl(final String authUrl) {
      this.authUrl = authUrl;
      return this;
    }

    public Builder tokenUrl(final String tokenUrl) {
      this.tokenUrl = tokenUrl;
      return this;
    }

    public Builder clientId(final String clientId) {
      this.clientId = clientId;
      return this;
    }

    public Builder clientSecret(final String clientSecret) {
      this.clientSecret = clientSecret;
      return this;
    }

    public Builder scope(final String scope) {
      this.scope = scope;
      return this;
    }

    /**
     * No field is checked, so an empty builder gives an object whose getters all return null; the
     * builder can be reused to build more objects.
     */
    public OAuthConfigurationData build() {
      return new OAuthConfigurationData(this);
    }
  }
}
