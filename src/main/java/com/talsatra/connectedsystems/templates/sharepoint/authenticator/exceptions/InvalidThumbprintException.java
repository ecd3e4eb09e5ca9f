/*
 * Signals a certificate thumbprint problem, with the cause's message as the message parameter of
 * the error.testConnection.invalidThumbprint error.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class InvalidThumbprintException  extends ClientCredentialsBaseException{

  private final String reason;

  public InvalidThumbprintException(Exception cause) {
    // Unlike the sibling exceptions, this keeps the cause's message rather than its class name, so
    // the reason is null when the cause had no message.
    this.reason = cause.getMessage();
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer, final Localizer designerLocalizer) {
    ErrorParameters errorParameters = ErrorTuple.createErrorParameters()
        .messageParameters(reason);

    return new ErrorTuple<>("error.testConnection.invalidThumbprint",
        ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, errorParameters);
  }
}
