/*
 * Signals output judged invalid and maps it to the fixed localized key "error.invalidHttpOutput"
 * with no parameters, so every instance yields the same message.
 */
package com.talsatra.connectedsystems.templates.common.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

/*
Throwing this exception when the HTTP output is invalid
 */
public class InvalidHttpOutputException extends ClientCredentialsBaseException {

  public InvalidHttpOutputException() {}

  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
    // Uses the ErrorTuple constructor without ErrorParameters, so no title, message or detail
    // values are supplied.
    return new ErrorTuple<>("error.invalidHttpOutput", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer);
  }
}
