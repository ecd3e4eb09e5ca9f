package com.talsatra.connectedsystems.templates.docusign.interfaces;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

import java.util.Locale;
import java.util.function.Function;

/**
 * Responsible for creating an executor for a given request
 *
 * @param <TConfig>   configuration type
 * @param <TExecutor> executor type
 */
@FunctionalInterface
public interface ExecutorFactory<TConfig, TExecutor extends Executor> {
  /**
   * Creates an executor for the given request.
   *
   * @param clientFactory    http client factory
   * @param configuration    resolved configuration for Connected Systems SDK
   * @param executionContext context data for connected systems execution
   * @param localizerFactory localizer factory to localize the message
   * @return an executor implementation
   */
  TExecutor create(Function<ProxyConfigurationData, InternalHttpClient> clientFactory,
                   TConfig configuration,
                   ExecutionContext executionContext,
                   Function<Locale, Localizer> localizerFactory);
}
