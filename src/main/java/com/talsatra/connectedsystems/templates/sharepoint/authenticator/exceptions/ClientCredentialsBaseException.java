/*
 * Common parent of the client-credentials errors, each of which turns itself into a localized
 * IntegrationError through getIntegrationError using execution and designer localizers.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

public abstract class ClientCredentialsBaseException extends Exception{

  public abstract ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer);
}
