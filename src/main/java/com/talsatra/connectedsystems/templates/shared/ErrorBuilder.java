/*
 * Adapts the SDK's IntegrationError builder into a three-argument function, so one shared instance
 * can be handed to an ExceptionErrorMapper to turn a title, message and detail into an error.
 */
package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.utils.TriFunction;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

/**
 * Builds Integration Error, to be used with with Exception Error Mapper
 */
public final class ErrorBuilder implements TriFunction<String, String, String, IntegrationError> {

  private static ErrorBuilder instance;

  private ErrorBuilder() {
  }

  @Override
  public IntegrationError apply(String title, String message, String detail) {
    return IntegrationError.builder().title(title).message(message).detail(detail).build();
  }

  public static ErrorBuilder getInstance() {
    return instance = instance == null ? new ErrorBuilder() : instance;
  }
}
