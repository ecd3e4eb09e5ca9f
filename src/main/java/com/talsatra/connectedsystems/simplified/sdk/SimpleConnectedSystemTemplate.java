package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 * Abstract class used to implement a connected system template with simplified interfaces
 */
public abstract class SimpleConnectedSystemTemplate extends ConfigurableTemplate implements ConnectedSystemTemplate {

  /**
   * Override this method to set the property descriptors of the connected system
   *
   * @param simpleConfiguration configuration for the connected system
   * @param executionContext execution context for more details on the environment
   * @return SimpleConfiguration
   */
  protected abstract SimpleConfiguration getConfiguration(SimpleConfiguration simpleConfiguration,
                                                          ExecutionContext executionContext);

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor configurationDescriptor, PropertyPath propertyPath,
      ExecutionContext executionContext) {
    // The changed property is not handed on: connected systems build the same form whatever changed.
    return getConfiguration(wrap(configurationDescriptor, executionContext), executionContext).toConfiguration();
  }

  /**
   * Wraps a descriptor in a simplified configuration that shares this template's local types
   *
   * @param configurationDescriptor descriptor to wrap, or null for an empty configuration
   * @param executionContext execution context for more details on the environment
   * @return SimpleConfiguration
   */
  protected SimpleConfiguration wrap(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    return SimpleConfiguration.from(configurationDescriptor, typePropertyFactory, executionContext);
  }
}
