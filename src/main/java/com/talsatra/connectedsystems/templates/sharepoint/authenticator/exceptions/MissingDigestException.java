/*
 * Reports a missing digest with the fixed key error.testConnection.missingDigest; it carries no
 * state, so every instance yields the same error.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class MissingDigestException extends ClientCredentialsBaseException {

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer, final Localizer designerLocalizer) {
    // No ErrorParameters are built here; the trailing numeric argument goes to the ErrorTuple
    // constructor unchanged.
    return new ErrorTuple<>("error.testConnection.missingDigest",
        ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, 5);
  }
}
