/*
 * Binds the shared exception-mapping logic to the certificate-credentials text bundle, building
 * one localizer for the execution locale and one for the designer locale from the same context.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

/**
 * Exception to Integration Error Mapper for all SharePoint Client Credentials Certificate exception
 * types
 */
public class CertificateCredentialsExceptionMapper extends ExceptionMapper {
  public CertificateCredentialsExceptionMapper(SharePointExceptionToIntegrationErrorMapper fallback, ExecutionContext executionContext) {
    super(fallback, new SharePointCertificateCredentialsLocalizer(executionContext.getExecutionLocale()), new SharePointCertificateCredentialsLocalizer(executionContext.getDesignerLocale()));
  }

  /**
   * Convenience form that derives the fallback mapper from the same execution context.
   */
  public CertificateCredentialsExceptionMapper(ExecutionContext executionContext) {
    this(new SharePointExceptionToIntegrationErrorMapper(executionContext), executionContext);
  }
}
