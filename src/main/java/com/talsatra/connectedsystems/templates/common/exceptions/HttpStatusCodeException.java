/*
 * Turns an HTTP error status into a localized error tuple made from a key and a set of parameters.
 * getIntegrationError asks two protected hooks for that key and those parameters. Subclasses
 * therefore change the resulting error by overriding getErrorKey and getErrorParameters, not
 * getIntegrationError.
 */
package com.talsatra.connectedsystems.templates.common.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

/**
 * This is used when an HTTP request returns an error status code.
 * 
 */
public class HttpStatusCodeException extends ClientCredentialsBaseException {

  private final int statusCode;

  /**
   * Constructs an HttpStatusCodeException.
   * 
   */
  public HttpStatusCodeException(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Only the title is parameterised here, so a 404 response gives a title parameter of 404;
   * subclasses extend this object rather than replacing it.
   */
  protected ErrorTuple.ErrorParameters getErrorParameters() {
   return new ErrorTuple.ErrorParameters().titleParameters(statusCode);
  }

  protected String getErrorKey() {
    return "error.http.status";
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer,
      final Localizer designerLocalizer) {
    // Both hooks are dispatched dynamically, so a subclass's key and parameters are used here.
    return new ErrorTuple<>(getErrorKey(), ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer,
        getErrorParameters());
  }


}
