package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.shared.ExceptionErrorMapperFactory;

/**
 * Deals with the mapping of exceptions to error tuples
 */
public class SharePointExceptionToIntegrationErrorMapper {

  /**
   * Runtime messages use the execution locale and design-time messages use the designer locale, so
   * both localizers are kept.
   */
  private final SharePointLocalizer executionLocalizer;
  private final SharePointLocalizer designerLocalizer;
  private final ExceptionErrorMapper<IntegrationError> fallback;

  public SharePointExceptionToIntegrationErrorMapper(ExecutionContext executionContext) {
    this.executionLocalizer = new SharePointLocalizer(executionContext.getExecutionLocale());
    this.designerLocalizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    // The shared factory builds its own SharePointLocalizer for each locale it needs.
    this.fallback = ExceptionErrorMapperFactory.createMapper(executionContext, SharePointLocalizer::new);
  }


  /**
   * Constructor that accepts a fallback mapper if other http clients/exceptions are used
   * @param executionContext the context supplying the execution and designer locales
   * @param fallback the mapper used for exceptions not handled here
   */
  public SharePointExceptionToIntegrationErrorMapper(ExecutionContext executionContext, ExceptionErrorMapper<IntegrationError> fallback) {
    this.executionLocalizer = new SharePointLocalizer(executionContext.getExecutionLocale());
    this.designerLocalizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    this.fallback = fallback;
  }

  /**
   * Any IllegalArgumentException, including subclasses such as NumberFormatException, gets the
   * fixed "error.illegalArgument" tuple. Every other exception goes to the fallback.
   */
  public ErrorTuple<IntegrationError> getIntegrationErrorForException(Exception exception) {
    if (exception instanceof IllegalArgumentException) {
      return getIllegalArgumentError();
    }
    return fallback.getErrorForException(exception);
  }

  private ErrorTuple<IntegrationError> getIllegalArgumentError() {
    return new ErrorTuple<>("error.illegalArgument", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer);
  }

}
