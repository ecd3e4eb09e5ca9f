/*
 * Immutable result of an authentication attempt: a success flag plus an execution error and a
 * design error of a caller-chosen type. The factories set the shape: success leaves both errors
 * null, and error forces the flag to false.
 */
package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.error.ErrorTuple;

public class BasicAuthResponse<T> {
  private final boolean success;
  private final T executionError;
  private final T designError;

  protected BasicAuthResponse(boolean success, T executionError, T designError) {
    this.success = success;
    this.executionError = executionError;
    this.designError = designError;
  }

  /**
   * The tuple's designer error becomes designError.
   */
  protected BasicAuthResponse(boolean success, ErrorTuple<T> errorTuple) {
    this(success, errorTuple.getExecutionError(), errorTuple.getDesignerError());
  }

  /**
   * The flag is taken as given, so success(false) yields a failed response with both errors null.
   */
  public static <T> BasicAuthResponse<T> success(boolean success) {
    return new BasicAuthResponse<>(success, null, null);
  }

  public static <T> BasicAuthResponse<T> error(T executionError, T designError) {
    return new BasicAuthResponse<>(false, executionError, designError);
  }

  public static <T> BasicAuthResponse<T> error(ErrorTuple<T> tuple) {
    return new BasicAuthResponse<>(false, tuple);
  }

  public boolean isSuccess() {
    return success;
  }

  public T getExecutionError() {
    return executionError;
  }

  public T getDesignError() {
    return designError;
  }
}
