/*
 * Reports an entity id value whose format was rejected. The value is stored and becomes the
 * message parameter of a localized error under the fixed key "error.invalid.format".
 */
package com.talsatra.connectedsystems.templates.common.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

/*
 Throwing this exception when an entity id value has an invalid format
 */
public class InvalidEntityIdFormatException extends ClientCredentialsBaseException {

  private String value;

  public InvalidEntityIdFormatException(String value) {
    this.value = value;
  }

  /**
   * Sets only the message parameter, so the title and detail carry no values.
   */
  protected ErrorTuple.ErrorParameters getErrorParameters() {
    return new ErrorTuple.ErrorParameters().messageParameters(value);
  }

  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
    // Builds its tuple from getErrorParameters, so overriding that method changes the parameters
    // used here.
    return new ErrorTuple<>("error.invalid.format", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, getErrorParameters());
  }

}
