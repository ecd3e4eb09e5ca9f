package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ClientApiRequest;

import java.util.Map;

/**
 * Simplified wrapper around {@link ClientApiRequest}
 */
public final class SimpleClientApiRequest {

  private final ClientApiRequest clientApiRequest;
  private final SimpleConfiguration simpleConfiguration;

  /**
   * Internal constructor
   * @param clientApiRequest instance of {@link ClientApiRequest}
   */
  private SimpleClientApiRequest(ClientApiRequest clientApiRequest) {
    this.clientApiRequest = clientApiRequest;
    // The connected system config is built once here with no type factory or execution context, so
    // from() supplies a fresh, empty TypePropertyFactory. A null descriptor yields an empty config
    // rather than null.
    this.simpleConfiguration = SimpleConfiguration.from(clientApiRequest.getConnectedSystemConfigDescriptor(), null, null);
  }

  /**
   * Accesses the current connected system configuration from static context
   * @return connectedSystemConfiguration
   */
  public SimpleConfiguration getConnectedSystemConfiguration() {
    return simpleConfiguration;
  }

  /**
   * Accesses the payload of the client API request
   * @return payload
   */
  public Map<String, Object> getPayload() {
    // The payload is fetched from the wrapped request on each call, not stored in this wrapper.
    return this.clientApiRequest.getPayload();
  }

  /**
   * Factory method
   * @param clientApiRequest instance of {@link ClientApiRequest}
   * @return instance of {@link SimpleClientApiRequest}
   */
  static SimpleClientApiRequest from(ClientApiRequest clientApiRequest) {
    // Package-private, so only this package creates these wrappers.
    return new SimpleClientApiRequest(clientApiRequest);
  }

}
