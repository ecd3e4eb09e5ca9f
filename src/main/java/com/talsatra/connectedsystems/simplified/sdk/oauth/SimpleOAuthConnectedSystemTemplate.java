package com.talsatra.connectedsystems.simplified.sdk.oauth;

import com.talsatra.connectedsystems.simplified.sdk.SimpleConnectedSystemTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;

/**
 * Abstract class used to implement a connected system template that signs in with OAuth 2.0. The
 * platform runs the flow with the settings the template gives and hands the token to integrations.
 */
public abstract class SimpleOAuthConnectedSystemTemplate extends SimpleConnectedSystemTemplate {

  /**
   * Override this method to give the OAuth settings of the configured connected system
   *
   * @param simpleConfiguration configuration for the connected system
   * @return OAuthConfigurationData
   */
  protected abstract OAuthConfigurationData getOAuthConfiguration(SimpleConfiguration simpleConfiguration);

  /**
   * Gives the platform the OAuth settings of a configured connected system
   *
   * @param configurationDescriptor the connected system's configuration
   * @param executionContext execution context for more details on the environment
   * @return OAuthConfigurationData
   */
  public OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor configurationDescriptor,
                                                      ExecutionContext executionContext) {
    return getOAuthConfiguration(wrap(configurationDescriptor, executionContext));
  }
}
