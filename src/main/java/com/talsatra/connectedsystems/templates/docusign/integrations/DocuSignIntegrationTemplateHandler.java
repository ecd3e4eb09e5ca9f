package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

/**
 * Runs an integration for a connected system that needs more than the platform's context, such as
 * a token the plug-in fetches itself.
 */
public interface DocuSignIntegrationTemplateHandler {

  /**
   * @param template the integration to run
   * @param integrationConfiguration configuration as it is saved on the integration
   * @param connectedSystemConfiguration configuration as it is saved on the connected system
   * @param executionContext the platform's execution context
   * @return the integration's response, or the error that kept it from running
   */
  IntegrationResponse execute(DocuSignIntegrationTemplate template, SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext);
}
