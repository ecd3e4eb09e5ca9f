package com.talsatra.connectedsystems.templates.dynamics;

import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;

/**
 * Decides which status codes count as success for a request.
 */
@FunctionalInterface
public interface HttpStatusCodeValidator {

  /**
   * Is the response's status code a success for the action?
   */
  boolean isValidHttpStatusCode(final FormattedHttpResponse formattedHttpResponse);
}
