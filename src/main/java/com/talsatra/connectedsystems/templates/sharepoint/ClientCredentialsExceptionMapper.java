/*
 * Binds the shared exception-mapping logic to the client-credentials text bundle, with localizers
 * built from the context's execution and designer locales.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

/**
 * Exception to Integration Error Mapper for all SharePoint Client Credentials exception types
 */
public class ClientCredentialsExceptionMapper extends ExceptionMapper {

  public ClientCredentialsExceptionMapper(SharePointExceptionToIntegrationErrorMapper fallback, ExecutionContext executionContext) {
    super(fallback, new SharePointClientCredentialsLocalizer(executionContext.getExecutionLocale()), new SharePointClientCredentialsLocalizer(executionContext.getDesignerLocale()));
  }

  /**
   * Convenience form that builds the fallback mapper from the same execution context.
   */
  public ClientCredentialsExceptionMapper(ExecutionContext executionContext) {
    this(new SharePointExceptionToIntegrationErrorMapper(executionContext), executionContext);
  }
}
