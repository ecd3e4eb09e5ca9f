/*
 * Bundles a host and an API key and is built only through its Builder; the request classes copy
 * both values out of it when they are built.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public final class AuthInfo {
  private final String host;
  private final String apiKey;

  public String getHost() {
    return host;
  }

  public String getApiKey() {
    return apiKey;
  }

  public static Builder builder() {
    return new Builder();
  }

  private AuthInfo(String host, String apiKey) {
    this.host = host;
    this.apiKey = apiKey;
  }

  public static class Builder {
    private String host;
    private String apiKey;

    public Builder host(String host) {
      this.host = host;
      return this;
    }

    public Builder apiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    /**
     * No field is checked, so unset values stay null.
     */
    public AuthInfo build() {
      return new AuthInfo(host, apiKey);
    }
  }
}
