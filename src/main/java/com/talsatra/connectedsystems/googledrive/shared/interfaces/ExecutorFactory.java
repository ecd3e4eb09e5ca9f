package com.talsatra.connectedsystems.googledrive.shared.interfaces;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.api.services.drive.Drive;

/**
 * Represents a type to build a requested {@link Executor} based on the provided {@link
 * com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate}
 * configuration, executionContext, and constructedClient.
 *
 * @param <TConfig> Represents the custom configuration object type representing the configuration
 * needs of the executor that this factory builds.
 * @param <TExecutor> The Executor type that this factory will build.
 */
@FunctionalInterface
public interface ExecutorFactory<TConfig, TExecutor extends Executor> {

  /**
   * Builds an executor from an already constructed Drive client, the operation's configuration and
   * the current execution context. Method references such as QueryExecutor::create fit this shape.
   */
  TExecutor create(Drive client, TConfig configuration, ExecutionContext executionContext);
}
