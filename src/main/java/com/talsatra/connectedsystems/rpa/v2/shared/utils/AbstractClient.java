/*
 * Runs one integration call and hands its response to a subclass hook. Each call of execute builds
 * a fresh executor for the given input, a fresh IntegrationInvoker for the execution context and
 * an exception mapper that localizes errors. The executor serves both as the delegate that does
 * the request and as the provider of request details. The invoker combines these with the caller's
 * success mapper and response-details provider. Whatever response comes back, success or error,
 * then goes through postProcess.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.utils;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Executor;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ExecutorFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.TalsatraRPAExceptionMapper;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.invocation.IntegrationInvoker;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.talsatra.invocation.interfaces.SuccessMapper;

import java.util.Locale;
import java.util.function.Function;

public abstract class AbstractClient<TInput, TOutput> {

	private final ExecutorFactory<TInput, TOutput> executorFactory;
	private final Function<ExecutionContext, IntegrationInvoker<TOutput>> invokerFactory;

	public AbstractClient(ExecutorFactory<TInput, TOutput> executorFactory) {
		this.executorFactory = executorFactory;
		// The invoker factory is fixed here rather than injected, so every call gets a new
		// IntegrationInvoker bound to that call's context.
		this.invokerFactory = IntegrationInvoker::new;
	}

	public IntegrationResponse execute(
		HttpClientFactory httpClientFactory, ExecutionContext executionContext,
		Function<Locale, TalsatraRPALocalizer> localizerFactory, SuccessMapper<TOutput> successMapper,
		ResponseDetailsProvider<TOutput> responseDetailsProvider, TInput inputModel
	) {
		Executor<TOutput> executor = executorFactory.create(httpClientFactory, executionContext, localizerFactory::apply, inputModel);
		IntegrationInvoker<TOutput> invoker = invokerFactory.apply(executionContext);
		ExceptionMapper errorMapper = new TalsatraRPAExceptionMapper(executionContext, localizerFactory);
		// The executor supplies both the request details and the work itself, so both describe the
		// same request.
		RequestDetailsProvider requestDetailsProvider = executor;
		InvokerDelegate<TOutput> invokerDelegate = executor::execute;
		IntegrationResponse response = invoker.invoke(invokerDelegate, requestDetailsProvider, responseDetailsProvider, successMapper, errorMapper);
		return postProcess(response);
	}

	/**
	 * Receives every response, whether it reports success or an error.
	 */
	protected abstract IntegrationResponse postProcess(IntegrationResponse response);
}
