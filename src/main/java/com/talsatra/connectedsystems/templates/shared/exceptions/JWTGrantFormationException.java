/*
 * Holds a message describing a failure while forming a JWT grant and reports it as a localized
 * integration error under the "error.jwt" key.
 */
package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

/**
 * Exception to indicate if there was an Exception while forming the JWT grant
 */
public class JWTGrantFormationException extends ConnectedSystemBaseException {
  private final String errorMessage;

  public JWTGrantFormationException (String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLoc, Localizer designerLoc) {
    // Only message parameters are set, so the stored text appears in the message and not in the
    // title or detail.
    return new ErrorTuple("error.jwt", ErrorBuilder.getInstance(), executionLoc, designerLoc,
            new ErrorTuple.ErrorParameters().messageParameters(errorMessage));
  }
}
