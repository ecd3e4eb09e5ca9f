/*
 * Reports a failed proxy login as the fixed "error.invalidProxyCreds" integration error, built
 * with the execution and designer localizers and no fill-in values.
 */
package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

/**
 * Holds no state, so every instance yields the same error key.
 */
public class ProxyAuthenticationRequiredException extends ConnectedSystemBaseException {
  public ProxyAuthenticationRequiredException() {}

  /**
   * Each call builds a new ErrorTuple from the shared ErrorBuilder instance, and it passes no
   * ErrorParameters argument.
   */
  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLoc, Localizer designerLoc) {
    // This error takes no parameters; the helper returns it for HTTP 407 responses.
    return new ErrorTuple("error.invalidProxyCreds", ErrorBuilder.getInstance(), executionLoc, designerLoc);
  }
}
