package com.talsatra.connectedsystems.simplified.sdk.connectiontesting;

import com.talsatra.connectedsystems.simplified.sdk.SimpleConnectedSystemTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;

/**
 * Abstract class used to implement a connected system template whose connection can be tested
 */
public abstract class SimpleTestableConnectedSystemTemplate extends SimpleConnectedSystemTemplate
    implements TestableConnectedSystemTemplate {

  /**
   * Override this method to test the connection
   *
   * @param simpleConfiguration configuration for the connected system
   * @param executionContext execution context for more details on the environment
   * @return TestConnectionResult
   */
  protected abstract TestConnectionResult testConnection(SimpleConfiguration simpleConfiguration,
                                                         ExecutionContext executionContext);

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor,
                                             ExecutionContext executionContext) {
    return testConnection(wrap(configurationDescriptor, executionContext), executionContext);
  }
}
