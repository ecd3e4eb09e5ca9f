/*
 * Runs one integration call. The executor factory builds an executor for the given input, and a
 * new IntegrationInvoker is made from the call's execution context. The invoker receives the
 * executor's execute method as its delegate and the executor itself as request details provider.
 * It also gets the caller's success mapper and response details provider, plus an exception mapper
 * built from the same localizer factory. The invoker's response then goes through the subclass's
 * postProcess before being returned. The only state kept between calls is the two factories set at
 * construction.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.utils;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Executor;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ExecutorFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.HttpClientFactory;
import com.talsatra.connectedsystems.rpa.v1.shared.mappers.TalsatraRPAExceptionMapper;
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
  /**
   * Always IntegrationInvoker's constructor, so each call gets a fresh invoker bound to that
   * call's context.
   */
  private final Function<ExecutionContext, IntegrationInvoker<TOutput>> invokerFactory;

  public AbstractClient(final ExecutorFactory<TInput, TOutput> executorFactory) {
    this.executorFactory = executorFactory;
    this.invokerFactory = IntegrationInvoker::new;
  }

  public IntegrationResponse execute(
      final HttpClientFactory httpClientFactory,
      final ExecutionContext executionContext,
      final Function<Locale, TalsatraRPALocalizer> localizerFactory,
      final SuccessMapper<TOutput> successMapper,
      final ResponseDetailsProvider<TOutput> responseDetailsProvider,
      final TInput inputModel) {
    final Executor<TOutput> executor =
        executorFactory.create(httpClientFactory, executionContext, localizerFactory::apply, inputModel);

    final IntegrationInvoker<TOutput> invoker = invokerFactory.apply(executionContext);

    final ExceptionMapper errorMapper = new TalsatraRPAExceptionMapper(executionContext, localizerFactory);
    // The executor doubles as request details provider, so every Executor must also be a
    // RequestDetailsProvider for this assignment to compile.
    final RequestDetailsProvider requestDetailsProvider = executor;
    // Passed as a method reference, so the invoker, not this method, decides when the request
    // runs.
    final InvokerDelegate<TOutput> invokerDelegate = executor::execute;
    final IntegrationResponse response = invoker.invoke(invokerDelegate, requestDetailsProvider, responseDetailsProvider, successMapper, errorMapper);

    return postProcess(response);
  }

  /**
   * Receives whatever invoke returned, success or error, and its result is what execute returns.
   */
  protected abstract IntegrationResponse postProcess(final IntegrationResponse response);
}
