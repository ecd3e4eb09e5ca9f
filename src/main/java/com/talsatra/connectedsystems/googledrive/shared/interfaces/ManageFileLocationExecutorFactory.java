package com.talsatra.connectedsystems.googledrive.shared.interfaces;

import com.talsatra.connectedsystems.googledrive.shared.ManageFileLocationConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.ManageFileLocationExecutor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.google.api.services.drive.Drive;

/**
 * Represents a type to build a requested {@link Executor} based on the {@link
 * ManageFileLocationConfiguration}, executionContext, and constructedClient.
 */
@FunctionalInterface
public interface ManageFileLocationExecutorFactory {

  /**
   * Same shape as ExecutorFactory, but fixed to the manage-file-location configuration and
   * executor, so no type arguments are needed.
   */
  ManageFileLocationExecutor create(Drive client, ManageFileLocationConfiguration configuration,
      ExecutionContext executionContext);
}
