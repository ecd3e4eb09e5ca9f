/*
 * Plain execution client whose postProcess hands back the invoker's response unchanged, so callers
 * see successes and errors exactly as IntegrationInvoker built them.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.utils;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ExecutorFactory;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

public class ExecuteClient<TInput, TOutput> extends AbstractClient<TInput, TOutput> {
  public ExecuteClient(final ExecutorFactory<TInput, TOutput> executorFactory) {
    super(executorFactory);
  }

  @Override
  protected IntegrationResponse postProcess(final IntegrationResponse response) {
    return response;
  }
}
