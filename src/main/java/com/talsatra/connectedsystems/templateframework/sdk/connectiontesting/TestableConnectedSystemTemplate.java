package com.talsatra.connectedsystems.templateframework.sdk.connectiontesting;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;

/**
 * A connected system whose connection the user can test from Designer. Designer shows the
 * "Test Connection" button only for templates that implement this interface.
 */
public interface TestableConnectedSystemTemplate extends ConnectedSystemTemplate {

  /**
   * @param configurationDescriptor the connected system's current configuration
   * @param executionContext the context of the test
   * @return success, or the errors to show
   */
  TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext);
}
