package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 * This is the interface that must be implemented in order to use the Standard Configuration
 * Plugin Framework to create an Integration.
 */
public interface IntegrationTemplate {

  /**
   * This method is called when the Plugin needs its properties to be instantiated
   * or modified in Talsatra Designer.
   *
   * @param connectedSystemConfiguration contains the <i>currently</i> configured values of the Connected System in Designer
   * @param integrationConfiguration     contains the <i>currently</i> configured values of the Plugin in Designer
   * @param propertyPath                 is used to identify any user interactions of the Plugin
   * @param executionContext             an {@link ExecutionContext} is also passed in to allow the plugin access to different helper services
   * @return a new {@link ConfigurationDescriptor} Descriptor that should replace the Plugin's current {@link ConfigurationDescriptor} in Designer
   */
  ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor connectedSystemConfiguration,
      ConfigurationDescriptor integrationConfiguration,
      PropertyPath propertyPath,
      ExecutionContext executionContext
  );

  /**
   * This method is run when the integration executes. It is passed
   * the current integration and Connected System Configuration as well as the Execution Context.
   *
   * @param connectedSystemConfiguration a {@link ConfigurationDescriptor} containing the currently set values for the ConnectedSystem Talsatra type
   * @param integrationConfiguration     a {@link ConfigurationDescriptor} containing the currently set values for the Integration Talsatra type
   * @param executionContext             an {@link ExecutionContext} is also passed in to allow the plugin access to different helper services
   * @return a {@link IntegrationResponse} to be interpreted by the engine
   */
  IntegrationResponse execute(
      ConfigurationDescriptor connectedSystemConfiguration,
      ConfigurationDescriptor integrationConfiguration,
      ExecutionContext executionContext
  );

}
