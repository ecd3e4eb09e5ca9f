/*
 * Turns exceptions from Google Drive calls into localized ErrorTuple results and reports whether a
 * failure came from a rejected access token. mapException tests the exception type in a fixed
 * order to pick a message key. For some types it first fills a fresh ErrorParameters with message
 * or detail arguments. Every tuple is built from the shared ErrorBuilder and two localizers, one
 * for the execution locale and one for the designer locale, all set once in the constructor. A
 * DocumentDownloadException is unwrapped and its cause is sent back through the same chain.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import static com.talsatra.bootstrap.error.ErrorTuple.createErrorParameters;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ErrorTuple.ErrorParameters;
import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Maps exceptions raised by the Google Drive integrations to localized error tuples
 */
public final class GoogleDriveExceptionMapper implements ExceptionMapper {

  /**
   * The 'www-authenticate' header Google will provide when an invalid access token is used
   */
  private static final String INVALID_TOKEN =
    "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"";
  private final Localizer executionLocalizer;
  private final Localizer designerLocalizer;
  private final ErrorBuilder errorBuilder;

  /**
   * Constructor which initializes the localizer for Execution and Design Time Errors
   * @param executionContext The Execution Context
   * @param localizerFactory takes a Locale and produces a Localizer that understands that locale
   */
  public GoogleDriveExceptionMapper(
    ExecutionContext executionContext,
    Function<Locale, Localizer> localizerFactory) {
    this.executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
    this.designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
    this.errorBuilder = ErrorBuilder.getInstance();
  }

  @Override
  public ErrorTuple<IntegrationError> mapException(Exception e) {
    // A new parameter set is made per call, so arguments filled for one exception never carry into
    // another mapping, including the recursive call made for a download failure's cause.
    ErrorParameters tupleParameters = createErrorParameters();
    // Branches are tested top to bottom and the first matching type wins; an exception matching
    // none of them, such as a plain IOException, falls through to the generic error.
    if (e instanceof GoogleJsonResponseException) {
      return getGoogleJsonError(e, tupleParameters);
    } else if (e instanceof UnknownHostException || e instanceof HttpHostConnectException) {
      return getHostError();
    } else if (e instanceof ConnectionPoolTimeoutException || e instanceof SocketTimeoutException) {
      return getTimeoutError();
    } else if (e instanceof NoRouteToHostException) {
      return getNoRouteToHostError();
    } else if (e instanceof JsonParseException) {
      return getJsonParseError();
    } else if (e instanceof MimeTypeNotProvidedException) {
      return getMimeTypeNotProvidedError(tupleParameters);
    } else if (e instanceof InvalidFileTypeProvidedException) {
      return getInvalidFileTypeProvidedError(tupleParameters);
    } else if (e instanceof FileIdCorrespondsToFolderException) {
      return getFileIdCorrespondsToFolderError(tupleParameters);
    } else if (e instanceof DocumentDownloadException) {
        // The wrapper has no key of its own; its cause decides the result, so a download that
        // failed with a socket timeout yields the same connection timeout error as a direct
        // timeout.
        return getDownloadError(e.getCause(), tupleParameters);
    } else if (e instanceof ResponseSizeException) {
        return getResposeSizeError((ResponseSizeException) e, tupleParameters);
    } else {
      return getGenericError(tupleParameters);
    }
  }

  private ErrorTuple<IntegrationError> getInvalidFileTypeProvidedError(ErrorParameters tupleParameters) {
    final int tupleFlags = 3;
    return new ErrorTuple<>("error.invalidFileTypeProvided", errorBuilder, executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
  }

  private ErrorTuple<IntegrationError> getFileIdCorrespondsToFolderError(ErrorParameters tupleParameters) {
    final int tupleFlags = 3;
    return new ErrorTuple<>("error.fileIdCorrespondsToFolder", errorBuilder, executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
  }

  private ErrorTuple<IntegrationError> getMimeTypeNotProvidedError(ErrorParameters tupleParameters) {
    final int tupleFlags = 3;
    return new ErrorTuple<>("error.mimeTypeNotProvided", errorBuilder, executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
  }

  private ErrorTuple<IntegrationError> getGoogleJsonError(Exception e,
    ErrorParameters tupleParameters) {
    // Starts at 7 and drops to 3 only when Google returns no error details, so the flag value
    // follows whether detail parameters were set.
    int tupleFlags = 7;
    GoogleJsonResponseException googleJsonError = (GoogleJsonResponseException) e;
    String key;
    int statusCode = googleJsonError.getStatusCode();
    // HTTP 407 is a proxy authentication failure, so it gets its own key and no message or detail
    // parameters are added.
    if (statusCode == 407) {
      key = "error.proxyauth";
    } else {
      key = "error.googlejsonresponse";
      if (googleJsonError.getDetails() != null) {
        // The error list is serialized to pretty-printed JSON and passed as the detail argument,
        // so a 404 with details yields message parameters (404, the status message) plus that JSON
        // text.
        String details = convertToJson(googleJsonError.getDetails().getErrors());
        tupleParameters.detailParameters(details)
          .messageParameters(statusCode, googleJsonError.getStatusMessage());
      } else {
        tupleFlags = 3;
        tupleParameters.messageParameters(statusCode, googleJsonError.getStatusMessage());
      }
    }
    return new ErrorTuple<>(key, errorBuilder, executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
  }

  private ErrorTuple<IntegrationError> getHostError() {
    // The host, timeout, route and JSON parse errors carry no parameters or flags and use the
    // shorter ErrorTuple constructor.
    return new ErrorTuple<>("error.unknownhost", errorBuilder, executionLocalizer, designerLocalizer);
  }

  private ErrorTuple<IntegrationError> getTimeoutError() {
    return new ErrorTuple<>("error.connectiontimeout", errorBuilder, executionLocalizer, designerLocalizer);
  }

  private ErrorTuple<IntegrationError> getNoRouteToHostError() {
    return new ErrorTuple<>("error.hostroute", errorBuilder, executionLocalizer, designerLocalizer);
  }

  private ErrorTuple<IntegrationError> getJsonParseError() {
    return new ErrorTuple<>("error.jsonparse", errorBuilder, executionLocalizer, designerLocalizer);
  }

  private ErrorTuple<IntegrationError> getGenericError(ErrorParameters tupleParameters) {
    int tupleFlags = 3;
    return new ErrorTuple<>("error.generic", errorBuilder, executionLocalizer, designerLocalizer, tupleParameters, tupleFlags);
  }

  private ErrorTuple<IntegrationError> getDownloadError(Throwable t, ErrorParameters tupleParameters) {
      // A null cause, or a cause that is an Error rather than an Exception, fails this test and
      // gives the generic error; a cause that is itself a DocumentDownloadException is unwrapped
      // again.
      if(t instanceof Exception) {
          return mapException((Exception) t);
      }
    return getGenericError(tupleParameters);
  }

  private ErrorTuple<IntegrationError> getResposeSizeError(ResponseSizeException e, ErrorParameters tupleParameters) {
    // The size in megabytes from the exception is the only message argument, and no flags are
    // passed for this key.
    tupleParameters.messageParameters(new Object[] {e.getSizeInMB()});
    return new ErrorTuple<>("error.responseSize", errorBuilder, executionLocalizer, designerLocalizer, tupleParameters);
  }

  @Override
  public boolean isExpiredTokenException(Exception e) {
    if (!(e instanceof GoogleJsonResponseException)) {
      return false;
    }

    GoogleJsonResponseException ex = (GoogleJsonResponseException) e;
    String authenticateHeader = ex.getHeaders().getAuthenticate();
    // The header must match exactly; a missing header or one with any extra attribute returns
    // false.
    return INVALID_TOKEN.equals(authenticateHeader);
  }

  private String convertToJson(Object object) {
    ObjectMapper objectMapper = new ObjectMapper();
    final ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
    try {
      return objectWriter.writeValueAsString(object);
    } catch (JsonProcessingException exception) {
      // On serialization failure the exception's message stands in for the JSON, so mapping still
      // produces a tuple instead of throwing.
      return exception.getMessage();
    }
  }
}
