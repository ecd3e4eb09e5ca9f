/*
 * Raised for a response that cannot be interpreted, carrying only the HTTP status code, which
 * becomes the message parameter of the error.unrecognized error.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class UnrecognizedResponseException extends ClientCredentialsBaseException {

  private final int statusCode;

  public UnrecognizedResponseException(final int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer, final Localizer designerLocalizer) {
    // The int is passed as is, so a 503 response supplies 503 as the sole message parameter, and
    // nothing from the body is reported.
    ErrorParameters errorParameters = new ErrorParameters()
        .messageParameters(this.getStatusCode());

    return new ErrorTuple<>("error.unrecognized",
        ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, errorParameters);
  }
}
