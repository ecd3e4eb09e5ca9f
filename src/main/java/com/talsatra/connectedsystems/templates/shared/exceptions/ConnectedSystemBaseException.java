package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

/**
 * Base class for exceptions that can be thrown by connected systems.
 */
public abstract class ConnectedSystemBaseException extends Exception {

  /**
   * return an IntegrationError object for this exception
   * @param executionLoc localizer for execution
   * @param designerLoc localizer for designer (often same as executionLoc)
   * @return tuple of strings representing integration error
   */
  public abstract ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLoc, Localizer designerLoc);
}
