/*
 * Authentication result that also carries the access token from a JWT grant. Success sets the
 * token with the flag true and null errors; both error factories set the token to null and the
 * flag to false.
 */
package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.error.ErrorTuple;

public class JWTGrantAuthResponse<T> extends BasicAuthResponse<T> {
  private final String accessToken;

  /**
   * The constructors are private, so instances come only from the static factories below.
   */
  private JWTGrantAuthResponse(String accessToken, boolean success, T executionError, T designError) {
    super(success, executionError, designError);
    this.accessToken = accessToken;
  }

  private JWTGrantAuthResponse(String accessToken, boolean success, ErrorTuple<T> errorTuple) {
    this(accessToken, success, errorTuple.getExecutionError(), errorTuple.getDesignerError());
  }

  /**
   * Unlike the base success(boolean), the flag here is always true.
   */
  public static <T> JWTGrantAuthResponse<T> success(String accessToken) {
    return new JWTGrantAuthResponse<>(accessToken, true, null, null);
  }

  public static <T> JWTGrantAuthResponse<T> error(T executionError, T designError) {
    return new JWTGrantAuthResponse<>(null, false, executionError, designError);
  }

  public static <T> JWTGrantAuthResponse<T> error(ErrorTuple<T> tuple) {
    return new JWTGrantAuthResponse<>(null, false, tuple);
  }

  public String getAccessToken() {
    return accessToken;
  }
}
