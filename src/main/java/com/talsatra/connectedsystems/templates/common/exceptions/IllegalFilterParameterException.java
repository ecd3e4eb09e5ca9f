/*
 * Reports a rejected filter parameter as a localized error. The offending value is kept and handed
 * to the message as its only parameter when the error tuple is built.
 */
package com.talsatra.connectedsystems.templates.common.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;

/**
 * This is used when an illegal filter parameter is supplied.
 * 
 */
public class IllegalFilterParameterException extends ClientCredentialsBaseException {

  /**
   * Stored as given; a null value is passed unchanged into the message parameters.
   */
  private String filterParam;

  /**
   * Constructs an IllegalFilterParameterException.
   * 
   */
  public IllegalFilterParameterException(String filterParam) {
    this.filterParam = filterParam;
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, 
      Localizer designerLocalizer) {
    // Only the message gets a parameter; the title and detail receive none, and the key
    // "error.illegalFilterParam" is fixed.
    return new ErrorTuple<>(
        "error.illegalFilterParam", ErrorBuilder.getInstance(),
        executionLocalizer, designerLocalizer,
        new ErrorTuple.ErrorParameters().messageParameters(filterParam));
  }

}
