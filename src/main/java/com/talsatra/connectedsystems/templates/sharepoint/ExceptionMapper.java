/*
 * Routes an exception to its integration error. Credential exceptions describe themselves using
 * the two stored localizers, and any other exception goes to the fallback mapper. Subclasses only
 * choose which localizers and fallback are stored.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.microsoft.localization.MicrosoftLocalizer;

/**
 * Abstract Mapper for SharePoint Connected System exceptions
 */
public abstract class ExceptionMapper {
  protected final SharePointExceptionToIntegrationErrorMapper fallback;
  protected final MicrosoftLocalizer executionLocalizer;
  /**
   * Passed second, after the execution localizer, when a credential exception builds its error.
   */
  protected final MicrosoftLocalizer designLocalizer;

  protected ExceptionMapper(SharePointExceptionToIntegrationErrorMapper fallback, MicrosoftLocalizer executionLocalizer, MicrosoftLocalizer designLocalizer) {
    this.fallback = fallback;
    this.executionLocalizer = executionLocalizer;
    this.designLocalizer = designLocalizer;
  }

  /**
   * Retrieves the appropriate integration error for mapped exceptions
   */
  public ErrorTuple<IntegrationError> getIntegrationError(Exception exception) {
    // Any ClientCredentialsBaseException, including subtypes, builds its own error here, so the
    // fallback never sees one.
    if (exception instanceof ClientCredentialsBaseException) {
      return ((ClientCredentialsBaseException) exception).getIntegrationError(executionLocalizer, designLocalizer);
    }

    return fallback.getIntegrationErrorForException(exception);
  }
}
