/*
 * Carries a field name and its offending value and turns them into a localized integration error
 * under the "error.invalid.format" key.
 */
package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class InvalidGUIDFormatException extends ConnectedSystemBaseException {
  private final String fieldName;
  private final String value;


  public InvalidGUIDFormatException(String fieldName, String value) {
    this.fieldName = fieldName;
    this.value = value;
  }

  /**
   * The field name fills both the title and the detail parameters, while the value fills only the
   * message.
   */
  private ErrorTuple.ErrorParameters getErrorParameters() {
    return new ErrorTuple.ErrorParameters()
        .titleParameters(fieldName)
        .messageParameters(value)
        .detailParameters(fieldName);
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLoc, Localizer designerLoc) {
    return new ErrorTuple("error.invalid.format", ErrorBuilder.getInstance(), executionLoc, designerLoc, getErrorParameters());
  }
}
