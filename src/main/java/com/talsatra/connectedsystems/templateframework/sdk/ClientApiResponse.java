package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * The answer of a {@link ClientApi} to a client request.
 */
public final class ClientApiResponse {
}
