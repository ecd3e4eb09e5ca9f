/*
 * Builds a client-credentials error from a JSON error response and maps it to a localized
 * IntegrationError. createError recognises two JSON shapes and falls back to the raw JSON for
 * anything else. getIntegrationError then lists every code as the message parameter and uses the
 * description as the detail parameter. The i18n key comes from the first code.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.microsoft.ErrorCodeMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicrosoftException extends ClientCredentialsBaseException{
  /**
   * Finds the first "AADSTS<digits>: text." sentence; from "AADSTS7000215: Invalid client secret
   * provided. Trace ID: x" it keeps "AADSTS7000215: Invalid client secret provided."
   */
  private static final Pattern AADSTS_ERROR_CODE_PATTERN = Pattern.compile("AADSTS\\d+:[^.]+\\.");
  private final String error;
  private final String errorDescription;
  /**
   * Typed as Object because the first JSON shape stores Integer codes and the second stores a
   * String code.
   */
  private final List<Object> errorCodes;
  private static Logger logger = LoggerFactory.getLogger(MicrosoftException.class);


  public MicrosoftException(String error, String errorDescription, List<Object> errorCodes) {
    this.error = error;
    this.errorDescription = errorDescription;
    this.errorCodes = errorCodes;
  }

  public static MicrosoftException createError(final JsonNode node){
    List<Object> errorCodes = new ArrayList<>();
    String error = null;
    String description = null;
    JsonNode errorNode = node.at("/error");
    JsonNode descriptionNode = node.at("/error_description");
    JsonNode errorCodesNode = node.at("/error_codes");

    // All three top-level fields must be present; if any is missing, the nested shape is tried
    // next.
    if (!errorNode.isMissingNode() && !errorCodesNode.isMissingNode() && !descriptionNode.isMissingNode()) {
      error = errorNode.textValue();
      description = descriptionNode.textValue();
      // Jackson's intValue yields 0 for a non-numeric element.
      errorCodesNode.forEach(n -> errorCodes.add(n.intValue()));
      Matcher matcher = AADSTS_ERROR_CODE_PATTERN.matcher(description);
      // Without a match, the full description is kept.
      if (matcher.find()) {
        description = matcher.group();
      }
    }
    else if(!node.at("/error/message/value").isMissingNode() && !node.at("/error/code").isMissingNode()){
      error = node.at("/error/message/value").textValue();
      description = error;
      errorCodes.add(node.at("/error/code").textValue());
    }
    else {
      // For an unknown shape, the whole JSON is used for both fields and the code list stays
      // empty, so getErrorCode later returns null.
      error = node.toString();
      description = node.toString();
      logger.error("Unknown Microsoft Response Error Format: "+node.toString());
    }
    return new MicrosoftException(error, description, errorCodes);
  }

  public String getError() {
    return error;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public List<Object> getErrorCodes() {
    return errorCodes;
  }

  @Override
  public ErrorTuple<IntegrationError> getIntegrationError(final Localizer executionLocalizer, final Localizer designerLocalizer) {
    // Codes [7000215, 50011] become "7000215, 50011"; an empty list gives an empty string.
    String codeListAsString = getErrorCodes().stream().map(String::valueOf)
        .collect(Collectors.joining(", "));

    ErrorParameters errorParameters = new ErrorParameters()
        .messageParameters(codeListAsString)
        .detailParameters(getErrorDescription());

    //look for i18n key
    String errorKey = new ErrorCodeMapper().mapErrorCode(getErrorCode(), "error.microsoft");

    return new ErrorTuple<>(errorKey,
        ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, errorParameters);
  }

  // private utility method for the getIntegrationError
  private String getErrorCode() {
    String code = null;
    // Only the first code selects the message key, and it is null when there are no codes.
    if (this.errorCodes != null && !this.errorCodes.isEmpty()) {
      code = String.valueOf(this.errorCodes.get(0));
    }
    return code;
  }

}
