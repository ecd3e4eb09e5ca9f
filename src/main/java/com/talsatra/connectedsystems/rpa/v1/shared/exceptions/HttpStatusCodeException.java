package com.talsatra.connectedsystems.rpa.v1.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ErrorMappable;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

/**
 * An exception that can be thrown when the HTTP request to the API is successful, but an HTTP status
 * code other than {@link org.apache.http.HttpStatus#SC_OK} is returned.
 */
public class HttpStatusCodeException extends TalsatraRPAException implements ErrorMappable {

  private static final String ERROR_KEY = "error.http.status";

  /**
   * The non-200 status that was received. It fills both the title and the message parameters of
   * the localized error.
   */
  private final int statusCode;

  public HttpStatusCodeException(int statusCode) {
    this.statusCode = statusCode;
  }

  @Override
  public ErrorTuple<IntegrationError> mapToError(
      Localizer designerLocalizer,
      Localizer executionLocalizer
  ) {
    // The execution localizer is passed before the designer localizer, the reverse of this
    // method's own parameter order.
    return new ErrorTuple(
        ERROR_KEY,
        ErrorBuilder.getInstance(),
        executionLocalizer,
        designerLocalizer,
        ErrorTuple.createErrorParameters()
            .titleParameters(statusCode)
            .messageParameters(statusCode)
    );
  }
}
