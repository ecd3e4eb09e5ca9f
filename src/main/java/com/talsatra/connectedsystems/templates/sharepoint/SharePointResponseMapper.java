/*
 * Turns a SharePoint HTTP response into an IntegrationResponse and records the formatted response
 * in the designer diagnostic before deciding anything else. mapResponse gets a parser from the
 * ParserProvider, formats the response once, and treats the call as a success only when the status
 * is 2xx and the parser accepts the response type. Every other outcome goes to a handler chosen by
 * status: 2xx with a rejected type, 401, 407, or anything else. Each handler yields an ErrorTuple
 * holding an execution-locale error and a designer-locale error; the designer error goes into the
 * diagnostic and the execution error into the response. The 401 path can throw
 * ExpiredTokenException instead of returning.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.HttpResponseParser;
import com.talsatra.connectedsystems.templates.sharepoint.integrations.ParserProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class SharePointResponseMapper {
  /**
   * These keys walk the JSON error body in createMicrosoftErrors, reading error.code and
   * error.message.value.
   */
  public static final String ERROR_KEY = "error";
  public static final String MESSAGE_KEY = "message";
  public static final String CODE_KEY = "code";
  public static final String VALUE_KEY = "value";

  public static final String EXPIRED_TOKEN_MESSAGE = "Invalid JWT token. The token is expired.";
  /**
   * On a 401 its value is read as a number up to the first semicolon.
   */
  private static final String MS_DIAGNOSTICS_HEADER = "x-ms-diagnostics";

  /**
   * Chosen per call, because the parser depends on the execution context and the integration
   * configuration.
   */
  private final ParserProvider parserProvider;

  public SharePointResponseMapper(ParserProvider provider) {
    this.parserProvider = provider;
  }

  public IntegrationResponse mapResponse(
      HttpResponse httpResponse,
      IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder,
      ExecutionContext executionContext,
      SimpleConfiguration integrationConfiguration)
      throws IOException {

    // The execution localizer writes the error returned to the caller, and the designer localizer
    // writes the diagnostics, so each error is built once per locale.
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    SharePointLocalizer executionLocalizer = new SharePointLocalizer(executionContext.getExecutionLocale());
    SharePointLocalizer designerLocalizer = new SharePointLocalizer(executionContext.getDesignerLocale());
    HttpResponseParser parser = parserProvider.getParser(executionContext, integrationConfiguration);
    FormattedHttpResponse formattedHttpResponse = parser.parseHttpResponse(httpResponse, designerLocalizer);
    // The tab is built and attached before any branching, so even error responses show their
    // status line, headers and body in the designer.
    Map<String, Object> responseTab = buildResponseTab(formattedHttpResponse, designerLocalizer);
    diagnosticBuilder.addResponseDiagnostic(responseTab);
    // Whether the response type is acceptable is judged on the raw response by the parser,
    // separately from the status code.
    boolean isSuccess = parser.isValidResponseType(httpResponse);

    // Covers the whole 2xx range, so for example 204 counts as well as 200.
    boolean is200 = statusCode >= 200 && statusCode < 300;

    if (is200 && isSuccess) {
      return handle200Success(formattedHttpResponse).withDiagnostic(diagnosticBuilder.build()).build();
    }

    ErrorTuple<IntegrationError> errors;
    // A 2xx status whose type the parser rejected gets the same generic classification as a
    // non-JSON error.
    if (is200) {
      errors = handle200Failure(executionLocalizer, designerLocalizer, formattedHttpResponse);
    } else if (statusCode == 401) {
      errors = handleUnauthorizedResponse(executionLocalizer, designerLocalizer, formattedHttpResponse);
    } else if (statusCode == 407) {
      // A 407 is reported as bad proxy credentials, and the body is not read.
      errors = handleProxyAuthenticationError(executionLocalizer, designerLocalizer);
    } else {
      errors = handleMicrosoftError(executionLocalizer, designerLocalizer, formattedHttpResponse);
    }

    // The designer error is added to the diagnostic, while the caller only sees the
    // execution-locale error.
    IntegrationDesignerDiagnostic diagnostic =
        diagnosticBuilder.addErrorDiagnostic(errors.getDesignerError()).build();
    return IntegrationResponse.forError(errors.getExecutionError())
        .withDiagnostic(diagnostic)
        .build();
  }

  private IntegrationResponse.Builder handle200Success(FormattedHttpResponse formattedHttpResponse) {
    // The success payload is the map the parser already built, not the raw body.
    return IntegrationResponse.forSuccess(formattedHttpResponse.getResponseMap());
  }

  private ErrorTuple<IntegrationError> handle200Failure(
      SharePointLocalizer executionLocalizer,
      SharePointLocalizer designerLocalizer,
      FormattedHttpResponse formattedHttpResponse) {
    // Shares the fallback with handleMicrosoftError, so a 2xx binary or unknown type gets the same
    // errors as a failing status would.
    return getErrorTuples(executionLocalizer, designerLocalizer, formattedHttpResponse);
  }

  private ErrorTuple<IntegrationError> handleUnauthorizedResponse(
      SharePointLocalizer executionLocalizer,
      SharePointLocalizer designerLocalizer,
      FormattedHttpResponse formattedHttpResponse) throws IOException {
    Header msDiagnosticsHeader = formattedHttpResponse.getFirstHeader(MS_DIAGNOSTICS_HEADER);
    String entityResponse = null;
    // The body is read into a string before the header is checked, so the generic 401 message can
    // quote it; it stays null when there is no entity.
    if (formattedHttpResponse.getEntity() != null) {
      entityResponse = EntityUtils.toString(formattedHttpResponse.getEntity());
    }

    if (msDiagnosticsHeader != null && msDiagnosticsHeader.getValue() != null) {
      String headerValue = msDiagnosticsHeader.getValue();
      // Only the text before the first ';' is parsed, so a value such as "3000003;reason=..."
      // yields 3000003.
      int errorCode = Integer.valueOf(headerValue.split(";")[0]);
      // A 3000002 error code indicates an expired OAuth Token.
      if (errorCode == 3000002) {
        throw new ExpiredTokenException();
      } else if (errorCode == 3000003) {
        // A 3000003 error code indicates an invalid audience.
        return createUnauthorizedErrorsInvalidAudience(formattedHttpResponse.getStatusLine().getStatusCode(), executionLocalizer, designerLocalizer);
      }
    }

    // Any other code, or a missing header, gives the generic unauthorized error with the body text
    // as a message argument.
    return createUnauthorizedErrors(entityResponse, executionLocalizer, designerLocalizer);
  }

  private ErrorTuple<IntegrationError> handleProxyAuthenticationError(
      SharePointLocalizer executionLocalizer,
      SharePointLocalizer designerLocalizer) {
    // Built from the single message key through ErrorBuilder for both locales, with no response
    // details.
    return new ErrorTuple<>("error.invalidProxyCreds", ErrorBuilder.getInstance(),
        executionLocalizer, designerLocalizer);
  }

  private ErrorTuple<IntegrationError> handleMicrosoftError(
      SharePointLocalizer executionLocalizer,
      SharePointLocalizer designerLocalizer,
      FormattedHttpResponse formattedHttpResponse) {
    String contentType = formattedHttpResponse.getContentType();

    // contains() is used rather than equals(), so a type with parameters such as
    // "application/json; charset=utf-8" still takes the Microsoft error path.
    if (contentType != null && contentType.contains(ContentType.APPLICATION_JSON.getMimeType())) {
      ErrorTuple<IntegrationError> errors = createMicrosoftErrors(formattedHttpResponse, executionLocalizer, designerLocalizer);
      return errors;
    }

    // Non-JSON or missing content types fall through to the binary, 404 or unknown-response
    // classification.
    return getErrorTuples(executionLocalizer, designerLocalizer, formattedHttpResponse);
  }

  private Map<String, Object> buildResponseTab(
      FormattedHttpResponse formattedHttpResponse, SharePointLocalizer localizer) {
    // LinkedHashMap keeps insertion order, so the tab shows the status line first, then headers,
    // body and document.
    Map<String, Object> responseMap = new LinkedHashMap<>();

    responseMap.put(localizer.getText("response.statusLine"), formattedHttpResponse.getStatusLine().toString());
    // Headers are keyed by name, so a repeated header name keeps only its last value.
    Arrays.stream(formattedHttpResponse.getHeaders()).forEach(h -> responseMap.put(h.getName(), h.getValue()));

    if (formattedHttpResponse.getFormattedResponseBody() != null) {
      // The body entry is added only when the parser produced a formatted body.
      responseMap.put(localizer.getText("response.body"), formattedHttpResponse.getFormattedResponseBody());
    }

    final String contentType = formattedHttpResponse.getContentType();
    // A binary type also lists the formatted body under the document label, so it can appear under
    // two keys.
    if (contentType != null && contentType.contains(ContentType.APPLICATION_OCTET_STREAM.getMimeType())) {
      responseMap.put(localizer.getText("response.document"), formattedHttpResponse.getFormattedResponseBody());
    }

    return responseMap;
  }

  private ErrorTuple<IntegrationError> createUnauthorizedErrors(String entityResponse,
                                                                SharePointLocalizer executionLocalizer,
                                                                SharePointLocalizer designerLocalizer) {
    // The raw response body, possibly null, is the message argument in both locales.
    IntegrationError executionError = IntegrationError.builder().title(executionLocalizer.getText("error.unauthorized.title"))
        .message(executionLocalizer.getText("error.unauthorized.message", entityResponse)).build();
    IntegrationError designerError = IntegrationError.builder().title(designerLocalizer.getText("error.unauthorized.title"))
        .message(designerLocalizer.getText("error.unauthorized.message", entityResponse)).build();

    return new ErrorTuple<>(executionError, designerError);
  }

  private ErrorTuple<IntegrationError> createUnauthorizedErrorsInvalidAudience(int responseCode,
                                                                               SharePointLocalizer executionLocalizer,
                                                                               SharePointLocalizer designerLocalizer) {
    // Unlike the generic 401 error, this adds a localized detail and puts the status code in the
    // message instead of the body.
    IntegrationError executionError = IntegrationError.builder().title(executionLocalizer.getText("error.invalidAudience.title"))
        .message(executionLocalizer.getText("error.invalidAudience.message", responseCode))
        .detail(executionLocalizer.getText("error.invalidAudience.detail")).build();
    IntegrationError designerError = IntegrationError.builder().title(designerLocalizer.getText("error.invalidAudience.title"))
        .message(designerLocalizer.getText("error.invalidAudience.message", responseCode))
        .detail(designerLocalizer.getText("error.invalidAudience.detail")).build();

    return new ErrorTuple<>(executionError, designerError);
  }

  private ErrorTuple<IntegrationError> createMicrosoftErrors(FormattedHttpResponse formattedHttpResponse,
                                                             SharePointLocalizer executionLocalizer,
                                                             SharePointLocalizer designerLocalizer) {
    // Reads the nested map error → message → value plus error.code, with casts that assume that
    // JSON shape.
    Map<String, Object> error = (Map<String, Object>) formattedHttpResponse.getResponseMap().get(ERROR_KEY);
    Map<String, Object> message = (Map<String, Object>) error.get(MESSAGE_KEY);
    String errorMessage = (String) message.get(VALUE_KEY);
    String errorCode = (String) error.get(CODE_KEY);
    // The status code goes into the title and the Microsoft error code into the message, while the
    // Microsoft message text is the detail, shared unlocalized by both errors.
    int statusCode = formattedHttpResponse.getStatusLine().getStatusCode();

    IntegrationError executionError = IntegrationError.builder()
        .title(executionLocalizer.getText("error.microsoftError.title", statusCode))
        .message(executionLocalizer.getText("error.microsoftError.message", errorCode))
        .detail(errorMessage).build();
    IntegrationError designerError = IntegrationError.builder()
        .title(designerLocalizer.getText("error.microsoftError.title", statusCode))
        .message(designerLocalizer.getText("error.microsoftError.message", errorCode))
        .detail(errorMessage).build();

    return new ErrorTuple<>(executionError, designerError);
  }

  private ErrorTuple<IntegrationError> getErrorTuples(SharePointLocalizer executionLocalizer,
                                                      SharePointLocalizer designerLocalizer,
                                                      FormattedHttpResponse formattedHttpResponse) {
    // Checks run in a fixed order, binary type first, then 404, then an unknown-response error
    // that names the content type.
    final String contentType = formattedHttpResponse.getContentType();

    // Exact equality here, unlike the contains() checks elsewhere, so an octet-stream type with
    // parameters does not match.
    if (ContentType.APPLICATION_OCTET_STREAM.getMimeType().equals(contentType)) {
      return new ErrorTuple<>("error.binary", ErrorBuilder.getInstance(),
          executionLocalizer, designerLocalizer);
    }

    // A 404 is reported as not found only when the body is not binary.
    if (formattedHttpResponse.getStatusLine().getStatusCode() == 404) {
      return new ErrorTuple<>("error.404", ErrorBuilder.getInstance(),
          executionLocalizer, designerLocalizer);
    }

    // The content type, which may be null, is passed as the message argument.
    IntegrationError executionError = IntegrationError.builder()
        .title(executionLocalizer.getText("error.responseUnknown.title"))
        .message(executionLocalizer.getText("error.responseUnknown.message", contentType)).build();
    IntegrationError designerError = IntegrationError.builder()
        .title(designerLocalizer.getText("error.responseUnknown.title"))
        .message(designerLocalizer.getText("error.responseUnknown.message", contentType)).build();

    return new ErrorTuple<>(executionError, designerError);

  }
}
