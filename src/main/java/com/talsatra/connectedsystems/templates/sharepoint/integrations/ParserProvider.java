/*
 * Supplies the HttpResponseParser to use for an execution, chosen from the execution context and
 * the connected system's configuration.
 */
package com.talsatra.connectedsystems.templates.sharepoint.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpResponseParser;

public interface ParserProvider {

  /**
   * Both arguments are available to the implementation when it picks a parser.
   */
  HttpResponseParser getParser(ExecutionContext executionContext, SimpleConfiguration connectedSystemConfiguration);
}
