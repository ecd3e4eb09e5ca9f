/*
 * Signals that a token was issued but the service document returned no context, so the
 * authenticator's mapper can report a connection-test failure.
 */
package com.talsatra.connectedsystems.templates.dynamics.authenticator;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

public class MissingServiceDocumentException extends ClientCredentialsBaseException {

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
    // Both localizers resolve the same message key, producing the execution and designer variants
    // of the error.
    return new ErrorTuple("error.testConnection.fetchServiceDoc", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer);
  }

}
