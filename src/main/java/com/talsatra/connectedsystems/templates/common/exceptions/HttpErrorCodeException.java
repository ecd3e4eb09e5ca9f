/*
 * Extends the status-code error with the service's own error code and message. It keeps the
 * parent's title parameter of the status code and adds the code as the message parameter and the
 * message as the detail parameter. ErrorCodeMapper picks the error key from the code, so the
 * inherited getIntegrationError builds the richer tuple without being overridden.
 */
package com.talsatra.connectedsystems.templates.common.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.microsoft.ErrorCodeMapper;

import java.util.Collections;
import java.util.Map;

/**
 * This is used when an HTTP response carries a service error code and message.
 * 
 */
public class HttpErrorCodeException extends HttpStatusCodeException {

  private final Integer statusCode;
  private final String errorCode;
  private final String errorMessage;

  public HttpErrorCodeException(int statusCode, final String errorCode, final String errorMessage) {
    this(statusCode, errorCode, errorMessage, Collections.emptyMap());
  }

  public HttpErrorCodeException(int statusCode, final String errorCode, final String errorMessage, Map<String, String> errorDetail) {
    super(statusCode);
    this.statusCode = statusCode;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  @Override
  protected ErrorTuple.ErrorParameters getErrorParameters() {
    // Builds on the parent's parameters, so a 400 with code X and message Y yields title 400,
    // message X and detail Y.
    return super.getErrorParameters()
        .messageParameters(errorCode)
        .detailParameters(errorMessage);
  }

  @Override
  protected String getErrorKey() {
    // A new ErrorCodeMapper is created on each call, with "error.http.code" passed as its second
    // argument alongside the service code.
    return new ErrorCodeMapper().mapErrorCode(errorCode, "error.http.code");
  }

}
