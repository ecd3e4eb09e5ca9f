package com.talsatra.connectedsystems.templates.sharepoint.diagnostics;

import com.talsatra.bootstrap.localization.Localizer;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * An HttpResponseParser parses an HttpResponse into a FormattedHttpResponse.
 */
public interface HttpResponseParser {
  /**
   * Parses the {@link HttpResponse} into a {@link FormattedHttpResponse}.
   * @param httpResponse the response to parse
   * @param designLocalizer the designer-side localizer
   * @return the formatted response
   * @throws IOException can be thrown for a variety of IO reasons
   */
  FormattedHttpResponse parseHttpResponse(HttpResponse httpResponse, Localizer designLocalizer) throws IOException;

  /**
   * Checks if the given {@code httpResponse} is of the right content
   * type that is expected by this parser and returns true or false accordingly.
   * @param httpResponse the HttpResponse object to validate
   * @return true if the httpResponse is a valid content type, otherwise false
   */
  boolean isValidResponseType(final HttpResponse httpResponse);
}
