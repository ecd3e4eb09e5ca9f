package com.talsatra.connectedsystems.templates.docusign.interfaces;

import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;

/**
 * Contract for executors
 *
 * @param <TResult> execution return type
 */
public interface Executor<TResult> extends RequestDetailsProvider, ResponseValidator {
  /**
   * Also supplies request details and HTTP status checks through the extended interfaces.
   */
  TResult execute() throws InvocationException;
}
