/*
 * Runs one request and returns its TResult, or fails with InvocationException; it also supplies
 * request details through RequestDetailsProvider.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;

public interface Executor<TResult> extends RequestDetailsProvider {
    TResult execute() throws InvocationException;
}
