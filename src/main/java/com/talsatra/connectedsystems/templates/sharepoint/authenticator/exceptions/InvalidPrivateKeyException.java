/*
 * Signals that a private key could not be used, carrying a short reason that becomes the single
 * message parameter of the error.testConnection.invalidPrivateKey error.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public final class InvalidPrivateKeyException extends ClientCredentialsBaseException {
  private final String reason;

  /**
   * Only the cause's simple class name is kept, so an InvalidKeySpecException cause gives the
   * reason "InvalidKeySpecException" and its message is dropped.
   */
  public InvalidPrivateKeyException(Exception cause) {
    this.reason = cause.getClass().getSimpleName();
  }

  public InvalidPrivateKeyException(String reason){
    this.reason = reason;
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer, final Localizer designerLocalizer) {
    ErrorParameters errorParameters = ErrorTuple.createErrorParameters()
        .messageParameters(reason);

    return new ErrorTuple<>("error.testConnection.invalidPrivateKey",
        ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, errorParameters);
  }

}
