package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 * This is the interface that must be implemented in order to use the Standard Configuration
 * Plugin Framework to create a Connected System development framework.
 */
public interface ConnectedSystemTemplate {

  /**
   * This method is called when the Connected System needs its properties
   * to be instantiated or modified in Talsatra Designer by the user.
   *
   * @param existingConfiguration contains the currently configured values of the Connected System in Designer
   * @param propertyPath          is used to identify any user interactions of the Plugin
   * @param executionContext      an {@link ExecutionContext} is also passed in to allow the plugin access to different helper services
   * @return a new {@link ConfigurationDescriptor} Descriptor that should replace the Plugin's current {@link ConfigurationDescriptor} in Designer
   */
  ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor existingConfiguration,
      PropertyPath propertyPath,
      ExecutionContext executionContext
  );

}
