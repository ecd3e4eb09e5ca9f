package com.talsatra.connectedsystems.templates.common.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

/* 
 This exception will be thrown when the "nextLink" returned in a response has an invalid URI syntax
  */
public class NextLinkUriSyntaxException extends ClientCredentialsBaseException {

  public NextLinkUriSyntaxException() {

  }

  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
    // Built without parameters, so the rejected nextLink value itself is not shown in the error.
    return new ErrorTuple<>("error.nextLinkUriSyntax", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer);
  }
}
