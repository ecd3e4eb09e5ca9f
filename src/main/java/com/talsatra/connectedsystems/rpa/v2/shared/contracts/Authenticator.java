/*
 * Generic contract that turns a configuration of type T, within an execution context, into an
 * authorization response whose errors are IntegrationError values.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

public interface Authenticator<T> {

    AuthorizationResponse<IntegrationError> authenticate(T config, ExecutionContext executionContext);
}
