/*
 * Holds the outcome of getting an access token: either the token, or a pair of errors (one for the
 * execution, one for the designer). The static factories fill one side and leave the other null,
 * so callers check isSuccess before reading either.
 */
package com.talsatra.auth;

import com.talsatra.bootstrap.error.ErrorTuple;

/**
 * The outcome of getting an access token: the token, or the error for the execution and for the
 * designer.
 *
 * @param <T> the error type
 */
public final class AuthorizationResponse<T> {

  private final boolean success;
  private final String accessToken;
  private final T executionError;
  private final T designError;

  /**
   * Private, so every instance comes from a factory, which keeps success and the null fields
   * consistent.
   */
  private AuthorizationResponse(final boolean success, final String accessToken, final T executionError,
      final T designError) {
    this.success = success;
    this.accessToken = accessToken;
    this.executionError = executionError;
    this.designError = designError;
  }

  public static <T> AuthorizationResponse<T> success(final String accessToken) {
    return new AuthorizationResponse<>(true, accessToken, null, null);
  }

  public static <T> AuthorizationResponse<T> error(final T executionError, final T designError) {
    return new AuthorizationResponse<>(false, null, executionError, designError);
  }

  /**
   * Unpacks the tuple into the execution error and then the designer error. A null tuple throws
   * NullPointerException at the first getter.
   */
  public static <T> AuthorizationResponse<T> error(final ErrorTuple<T> errorTuple) {
    return error(errorTuple.getExecutionError(), errorTuple.getDesignerError());
  }

  public boolean isSuccess() {
    return success;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public T getExecutionError() {
    return executionError;
  }

  public T getDesignError() {
    return designError;
  }
}
