package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.connectedsystems.templates.docusign.interfaces.ResponseValidator;
import com.talsatra.connectedsystems.templates.shared.exceptions.HttpErrorCodeException;
import com.talsatra.connectedsystems.templates.shared.exceptions.ProxyAuthenticationRequiredException;
import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.SuccessMapper;

import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpStatus;

/**
 * Maps a FormattedHttpResponse to its response map, or throws for an invalid HTTP status.
 */
public class GenericSuccessMapper implements SuccessMapper<FormattedHttpResponse> {
  private final ResponseValidator responseValidator;

  public GenericSuccessMapper(ResponseValidator responseValidator) {
    this.responseValidator = responseValidator;
  }

  @Override
  public Map<String, Object> map(FormattedHttpResponse result) throws InvocationResponseException {
    final int statusCode = result.getStatusLine().getStatusCode();
    // The injected validator decides which statuses count as success. Any valid status returns the
    // parsed map unchanged.
    if (responseValidator.isValidHttpStatus(statusCode)) {
      return result.getResponseMap();
    }
    // 407 gets its own exception without body fields. HttpResponseParser never parses a 407 body.
    if (HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED == statusCode) {
      throw new InvocationResponseException(new ProxyAuthenticationRequiredException());
    }
    throw new InvocationResponseException(buildHttpErrorCodeException(statusCode, result.getResponseMap()));
  }

  /**
   * Construct an HttpErrorCodeException with the given HTTP status code, plus error fields parsed from the Map parameter (if possible)
   *
   * @param statusCode the HTTP status code
   * @param errorMap the HttpResponse parsed into a Map, if possible (may be null or blank)
   * @return http error code exception
   */
  private HttpErrorCodeException buildHttpErrorCodeException(int statusCode, Map<String, Object> errorMap) {
    // With no parsed fields, the status code doubles as the error code. For example, 500 gives
    // code "500" and an empty message.
    if (errorMap == null || errorMap.isEmpty()) {
      return new HttpErrorCodeException(statusCode, Integer.toString(statusCode), "");
    }

    // A missing key becomes the text "null" through Objects.toString.
    return new HttpErrorCodeException(statusCode, Objects.toString(errorMap.get("errorCode")), Objects.toString(errorMap.get("message")));
  }
}
