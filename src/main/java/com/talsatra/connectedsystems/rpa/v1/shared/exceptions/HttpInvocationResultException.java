/*
 * Turns the failure text found in an RPA API response body into a localized integration error. The
 * same text is used as both the title parameter and the message parameter under one error key.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ErrorMappable;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

/**
 * An exception that can be thrown when the response body from the API contains a failure message.
 */
public class HttpInvocationResultException extends TalsatraRPAException implements ErrorMappable {

  private static final String ERROR_KEY = "error.http.invocation.result";

  /**
   * May be null, because BaseExecutor throws this exception for any invocation result other than
   * OK, a missing one included.
   */
  private final String invocationResult;

  public HttpInvocationResultException(String invocationResult) {
    this.invocationResult = invocationResult;
  }

  @Override
  public ErrorTuple<IntegrationError> mapToError(
      Localizer designerLocalizer,
      Localizer executionLocalizer
  ) {
    // ErrorTuple receives the execution localizer before the designer localizer, the reverse of
    // this method's parameter order.
    return new ErrorTuple(
        ERROR_KEY,
        ErrorBuilder.getInstance(),
        executionLocalizer,
        designerLocalizer,
        ErrorTuple.createErrorParameters()
            .titleParameters(invocationResult)
            .messageParameters(invocationResult)
    );
  }

  public String getInvocationResult() {
    return invocationResult;
  }
}
