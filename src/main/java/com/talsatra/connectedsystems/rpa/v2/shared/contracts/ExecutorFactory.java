/*
 * Single-method factory, usable as a lambda, that builds an Executor from an HTTP client factory,
 * the execution context, a locale-to-localizer function and an input configuration, with TOutput
 * as the executor's result type.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

import java.util.Locale;
import java.util.function.Function;

@FunctionalInterface
public interface ExecutorFactory<TInput, TOutput> {

    Executor<TOutput> create(
        HttpClientFactory httpClientFactory,
        ExecutionContext executionContext,
        Function<Locale, Localizer> localizerFactory,
        TInput config
    );
}
