package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

/**
 * Abstract class used to implement a integration template with simplified interfaces
 */
public abstract class SimpleIntegrationTemplate extends ConfigurableTemplate implements IntegrationTemplate  {

  /**
   * Override this method to set the selected description and property descriptors
   *
   * @param integrationConfiguration configuration for integration
   * @param connectedSystemConfiguration  configuration for connected system
   * @param updatedProperty property that was changed when the ui was updated
   * @param executionContext execution context for more details on the environment
   * @return SimpleConfiguration
   */
  protected abstract SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                          SimpleConfiguration connectedSystemConfiguration,
                                                          PropertyPath updatedProperty,
                                                          ExecutionContext executionContext
  );

  /**
   * Override this method to run your template logic
   *
   * @param integrationConfiguration configuration for integration
   * @param connectedSystemConfiguration  configuration for connected system
   * @param executionContext execution context for more details on the environment
   * @return IntegrationResponse
   */
  protected abstract IntegrationResponse execute(
      SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext);

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor integrationConfigDescriptor,
      ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // The incoming path starts with the root type's name. Stripping it lets getConfiguration use
    // the same keys as SimpleConfiguration.getValue. For example, [RootType, address] becomes
    // [address]. A null or empty path becomes null.
    updatedProperty = this.deroot(updatedProperty);
    // Both configurations share this template's typePropertyFactory. Local types registered
    // through localTypeProperty are then included when setProperties rebuilds the descriptor.
    SimpleConfiguration simpleIntegrationConfiguration = SimpleConfiguration.from(
        integrationConfigDescriptor, typePropertyFactory, executionContext
    );

    SimpleConfiguration simpleConnectedSystemConfiguration = SimpleConfiguration.from(
        connectedSystemConfigDescriptor, typePropertyFactory, executionContext
    );

    // Whatever SimpleConfiguration the subclass returns, its wrapped descriptor is what goes back,
    // including any properties, values or errors set on it.
    return getConfiguration(
        simpleIntegrationConfiguration, simpleConnectedSystemConfiguration, updatedProperty,
        executionContext
    ).toConfiguration();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                     ConfigurationDescriptor connectedSystemConfigDescriptor,
                                     ExecutionContext executionContext) {
    // No property path is involved in execution, so nothing is derooted here. The same shared
    // factory is passed as in getConfigurationDescriptor.
    SimpleConfiguration simpleIntegrationConfiguration = SimpleConfiguration.from(
        integrationConfigDescriptor, typePropertyFactory, executionContext
    );
    SimpleConfiguration simpleConnectedSystemConfiguration = SimpleConfiguration.from(
        connectedSystemConfigDescriptor, typePropertyFactory, executionContext
    );
    return execute(
        simpleIntegrationConfiguration, simpleConnectedSystemConfiguration, executionContext
    );
  }
}
