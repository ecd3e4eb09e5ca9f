package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * {@link ClientApi} implementations are responsible for handling client requests
 * from a Standard Configuration Connected System Plugin.
 */
public interface ClientApi {

  /**
   * Implementations of this method are responsible for handling
   * incoming {@link ClientApiRequest} objects.
   *
   * @param clientRequest a {@link ClientApiRequest} object representing a client request
   * @param executionContext a {@link ExecutionContext} object which contains helper information like the user's site locale setting
   * @return a {@link ClientApiResponse} to be interpreted by the client
   */
  ClientApiResponse execute(ClientApiRequest clientRequest, ExecutionContext executionContext);

}
