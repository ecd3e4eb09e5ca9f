package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;

import java.util.Map;

/**
 * This class represents an incoming client-side request.
 * Connected System Plugin developers should implement this interface and
 * handle requests of this type in their {@link ClientApi} implementation.
 */
public interface ClientApiRequest {

  /**
   * Get the {@link ConfigurationDescriptor} that represents the Connected System that
   * the client request is based on.
   * @return {@link ConfigurationDescriptor} for the Connected System used in the client request
   */
  ConfigurationDescriptor getConnectedSystemConfigDescriptor();

  /**
   * Get the client payload to be processed. This generic {@link Map} should be
   * cast to an expected type in the client code if known.
   * @return client payload
   */
  Map<String, Object> getPayload();
}
