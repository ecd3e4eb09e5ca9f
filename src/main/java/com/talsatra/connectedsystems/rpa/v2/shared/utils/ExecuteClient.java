/*
 * Client that hands the invoker's response back unchanged.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.utils;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ExecutorFactory;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

public class ExecuteClient<TInput, TOutput> extends AbstractClient<TInput, TOutput> {

	public ExecuteClient(ExecutorFactory<TInput, TOutput> executorFactory) {
		super(executorFactory);
	}

	/**
	 * No rewriting: success and error responses both pass straight through.
	 */
	@Override
	protected IntegrationResponse postProcess(IntegrationResponse response) {
		return response;
	}
}
