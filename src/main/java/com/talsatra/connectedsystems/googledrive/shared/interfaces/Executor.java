package com.talsatra.connectedsystems.googledrive.shared.interfaces;

import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;

/**
 * Defines an executor that can be used to create a request to call a remote service's http endpoint
 * and process the resulting response into an established Result type.
 *
 * @param <TResult> The type of the resulting object of the method call.
 */
public interface Executor<TResult> extends RequestDetailsProvider {

  /**
   * Performs the remote call and returns its result. Failures surface as InvocationException.
   */
  TResult execute() throws InvocationException;
}
