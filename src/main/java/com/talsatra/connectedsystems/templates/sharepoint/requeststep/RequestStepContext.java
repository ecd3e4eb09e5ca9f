/*
 * Carries what each step needs: the resource URL, the integration configuration and the execution
 * context. It also holds a subsite flag, which is derived once from the configuration when the
 * object is built.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

public class RequestStepContext {
  private SimpleConfiguration integration;
  private String resourceUrl;
  private ExecutionContext executionContext;
  private boolean useSubsite;

  public RequestStepContext(String resourceUrl, SimpleConfiguration integration, ExecutionContext executionContext) {
    this.resourceUrl = resourceUrl;
    this.integration = integration;
    this.executionContext = executionContext;
    // A missing "subsiteCheckbox" counts as false, and any value that is present must be a Boolean
    // or the cast throws. The file steps' formatSubsite reads the flag through getUseSubsite.
    this.useSubsite = integration.getValue("subsiteCheckbox") == null ? false : (boolean) integration.getValue("subsiteCheckbox");
  }

  public String getResourceUrl() {
    return resourceUrl;
  }

  public SimpleConfiguration getIntegration() {
    return integration;
  }

  public ExecutionContext getExecutionContext() {
    return executionContext;
  }

  public boolean getUseSubsite() {
    return useSubsite;
  }
}
