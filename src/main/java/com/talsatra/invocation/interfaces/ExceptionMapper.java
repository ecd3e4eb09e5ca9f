package com.talsatra.invocation.interfaces;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

/**
 * Turns the cause of a failed invocation into the error shown to the user.
 */
public interface ExceptionMapper {

  ErrorTuple<IntegrationError> mapException(Exception exception);

  /**
   * @return true when the exception says the access token has expired, so the platform should get
   *     a new one and run the integration again
   */
  boolean isExpiredTokenException(Exception exception);
}
