package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

/**
 * Exception to indicate when a non-200 HTTP status code has been returned.
 */
public class HttpStatusCodeException extends ConnectedSystemBaseException {

  private final int statusCode;

  public HttpStatusCodeException(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * The status code fills both the title and message parameters; subclasses extend these.
   */
  public ErrorTuple.ErrorParameters getErrorParameters() {
    return new ErrorTuple.ErrorParameters().titleParameters(statusCode).messageParameters(statusCode);
  }

  /**
   * Subclasses override this to choose another localized error key.
   */
  protected String getErrorKey() {
    return "error.http.status";
  }

  /**
   * return an IntegrationError object for this exception
   *
   * @param executionLoc localizer for execution
   * @param designerLoc  localizer for designer (often same as executionLoc)
   * @return tuple of strings representing integration error
   */
  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLoc, Localizer designerLoc) {
    // Key and parameters come from overridable methods, so subclasses only change those two.
    return new ErrorTuple(getErrorKey(), ErrorBuilder.getInstance(), executionLoc, designerLoc, getErrorParameters());
  }
}
