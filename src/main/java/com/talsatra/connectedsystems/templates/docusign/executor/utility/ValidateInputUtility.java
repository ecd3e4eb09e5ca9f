package com.talsatra.connectedsystems.templates.docusign.executor.utility;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.docusignbasicauth.BasicAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.exception.InvalidGUIDOrEmailIDFormatException;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.exceptions.InvalidGUIDFormatException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Checks the inputs of a DocuSign request before it is built, so a malformed value is reported by
 * the field it came from and not by a failed call.
 */
public class ValidateInputUtility {

  /**
   * Static helpers only, so the class cannot be instantiated.
   */
  private ValidateInputUtility() {

  }

  /**
   * The instance URL must be a URL; the account ID and integration key must be GUIDs; the basic
   * auth user ID must be a GUID or an e-mail address. Errors name the field by its localized label.
   *
   * @param localizer localizer for the field names
   * @param inputs connected system inputs
   */
  public static void validateConnectedSystemInputFields(final Localizer localizer, final DocuSignAuthInputs inputs)
          throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
    new URL(inputs.getInstanceURL()).toURI();
    validateGUID(localizer.getText("connectedsystem.accountID.label"), inputs.getAccountID());
    validateGUID(localizer.getText("connectedsystem.integrationKey.label"), inputs.getIntegrationKey());
    if (inputs instanceof BasicAuthInputs) {
      final String userID = ((BasicAuthInputs) inputs).getUserID();
      if (userID == null || !Pattern.matches(DocuSignConstant.GUID_OR_EMAIL_ID_REGEX_PATTERN, userID)) {
        throw new InvalidGUIDOrEmailIDFormatException(localizer.getText("connectedsystem.userID.label"), userID);
      }
    }
  }

  /**
   * Same checks as {@link #validateConnectedSystemInputFields}, then the envelope ID must be a GUID.
   *
   * @param localizer localizer for the field names
   * @param envelopeID ID of the envelope the request acts on
   * @param inputs connected system inputs
   */
  public static void validateInputFields(final Localizer localizer, final String envelopeID, final DocuSignAuthInputs inputs)
          throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
    validateConnectedSystemInputFields(localizer, inputs);
    validateGUID(localizer.getText("common.integration.envelopeid.label"), envelopeID);
  }

  private static void validateGUID(final String fieldName, final String value) throws InvalidGUIDFormatException {
    if (value == null || !Pattern.matches(DocuSignConstant.GUID_REGEX_PATTERN, value)) {
      throw new InvalidGUIDFormatException(fieldName, value);
    }
  }
}
