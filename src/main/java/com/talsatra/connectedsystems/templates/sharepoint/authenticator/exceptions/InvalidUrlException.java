/*
 * Signals that the instance URL was rejected, reporting the cause's simple class name as the
 * message parameter of error.testConnection.invalidInstanceUrl.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public final class InvalidUrlException extends ClientCredentialsBaseException{
  /**
   * Fixed at construction and read only when the error is built.
   */
  private final String reason;

  public InvalidUrlException(Exception cause) {
    // A MalformedURLException cause, for example, yields the reason "MalformedURLException"; the
    // cause's message and stack are not stored.
    this.reason = cause.getClass().getSimpleName();
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer, final Localizer designerLocalizer) {
    ErrorParameters errorParameters = ErrorTuple.createErrorParameters()
        .messageParameters(reason);

    return new ErrorTuple<>("error.testConnection.invalidInstanceUrl",
        ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, errorParameters);
  }
}
