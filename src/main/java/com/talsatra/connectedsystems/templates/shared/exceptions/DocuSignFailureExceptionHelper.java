/*
 * Turns a failed DocuSign HTTP response into a ConnectedSystemBaseException subtype chosen by
 * status code. Status 407 yields a proxy-authentication exception, 400 and 401 have their body
 * parsed for an error code and message, and any other status keeps only the numeric code. The
 * response body is read only on the 400/401 path.
 */
package com.talsatra.connectedsystems.templates.shared.exceptions;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.shared.HttpResponseParser;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

public class DocuSignFailureExceptionHelper {
  private DocuSignFailureExceptionHelper(){}

  public static ConnectedSystemBaseException createDocuSignFailureException(HttpResponse response, Localizer designerLoc) throws IOException {
    if (response.getStatusLine().getStatusCode() == 407) {
      return new ProxyAuthenticationRequiredException();
    } else if (response.getStatusLine().getStatusCode() == 400 ||
               response.getStatusLine().getStatusCode() == 401) {
      return getHttpErrorCodeException(response, designerLoc);
    } else {
      return new HttpStatusCodeException(response.getStatusLine().getStatusCode());
    }
  }

  private static HttpErrorCodeException getHttpErrorCodeException(HttpResponse response, Localizer designerLoc) throws IOException {
    FormattedHttpResponse formattedHttpResponse = new HttpResponseParser().parseHttpResponse(response, designerLoc);
    Map<String, Object> responseBody = formattedHttpResponse.getResponseMap();

    final int statusCode = response.getStatusLine().getStatusCode();

    // The error code falls back to "error_description" and then to the localized "noError.Code"
    // text. For example, a body of {"error":"invalid_grant"} gives the "noError.Code" text as the
    // code and "invalid_grant" as the message.
    String errorCode = (String) responseBody.get("errorCode");
    if (errorCode == null) {
      String errorDescription = (String) responseBody.get("error_description");
      errorCode = errorDescription == null ? designerLoc.getText("noError.Code") : errorDescription;
    }

    String errorMessage = (String) responseBody.get("message");
    if (errorMessage == null) {
      String secondaryErrorMessage = (String) responseBody.get("error");
      errorMessage = secondaryErrorMessage == null ? designerLoc.getText("noError.Message") : secondaryErrorMessage;
    }

    return new HttpErrorCodeException(statusCode, errorCode, errorMessage);
  }
}
