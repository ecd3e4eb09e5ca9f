package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;

import java.util.Collections;
import java.util.Map;

/**
 * Exception to indicate when a NON 200 HTTP status code has been returned. It uses the DocuSign standard error message with the
 * following structure: errorCode, detailed description
 */
public class HttpErrorCodeException extends HttpStatusCodeException {
  private final String errorCode;
  private final String errorMessage;

  /**
   * Constructor for a HttpErrorCodeException with no error details key value pairs.
   *
   * @param statusCode HTTP status code
   * @param errorCode error code
   * @param errorMessage error message
   */
  public HttpErrorCodeException(int statusCode, String errorCode, String errorMessage) {
    // An empty map is passed because the error details are not kept.
    this(statusCode, errorCode, errorMessage, Collections.emptyMap());
  }

  /**
   * Constructor for a HttpErrorCodeException with error details key value pairs.
   *
   * @param statusCode HTTP status code
   * @param errorCode error code
   * @param errorMessage error message
   * @param errorDetail map of string key-value pairs; currently not used
   */
  public HttpErrorCodeException(
          int statusCode,
          String errorCode,
          String errorMessage,
          Map<String, String> errorDetail) {
    super(statusCode);
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  @Override
  protected String getErrorKey() {
    // Overrides the parent's key so the shown error includes the response's code and message, not
    // only the status.
    return "error.http.code";
  }

  @Override
  public ErrorTuple.ErrorParameters getErrorParameters() {
    // Starts from the parent's status code parameters, then passes errorCode as the message
    // parameter and errorMessage as the detail parameter.
    return super.getErrorParameters().messageParameters(errorCode).detailParameters(errorMessage);
  }
}
