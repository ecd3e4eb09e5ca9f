/*
 * Chooses a body formatter from a response's status and Content-Type header and turns the response
 * into a FormattedHttpResponse. parseHttpResponse builds one formatter per response and calls
 * parse once. JSON bodies are read into a map and pretty-printed, binary and unknown types get
 * localized placeholder text, and untyped or unauthorized responses get no text.
 */
package com.talsatra.connectedsystems.templates.sharepoint.diagnostics;

import com.talsatra.bootstrap.localization.Localizer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;

/**
 * A parser that can parse an HttpResponse into a more convenient format.
 */
public class HttpResponseParserImpl implements HttpResponseParser {

  /**
   * Each formatter is bound to one response at construction and reads it only when parse runs.
   */
  private static abstract class BodyFormatterImpl implements BodyFormatter {
    protected final HttpResponse httpResponse;

    public BodyFormatterImpl(final HttpResponse httpResponse) {
      this.httpResponse = httpResponse;
    }
  }

  private static class BinaryBodyFormatter extends BodyFormatterImpl {
    public BinaryBodyFormatter(final HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(final Localizer designLocalizer) {
      // The body is never read; only the localized response.body.binary text is shown, with an
      // empty map.
      String formattedString = designLocalizer.getText("response.body.binary");

      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), formattedString);
    }
  }

  private static class JsonBodyFormatter extends BodyFormatterImpl {

    public JsonBodyFormatter(final HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(final Localizer designLocalizer) throws IOException {
      // Consumes the entity's content stream; a body that is not a JSON object, such as a
      // top-level array, makes Jackson throw, and the IOException reaches the caller.
      Map<String, Object> jsonResponseBody = getJsonResponseBody(httpResponse.getEntity().getContent());
      String prettyPrint = prettyPrint(jsonResponseBody);

      return new FormattedHttpResponseImpl(httpResponse, jsonResponseBody, prettyPrint);
    }

    /**
     * Reads and pretty-prints the given response's body rather than the one held by the formatter,
     * and builds no FormattedHttpResponse.
     */
    public String format(final HttpResponse httpResponse) throws IOException {
      Map<String, Object> jsonResponseBody = getJsonResponseBody(httpResponse.getEntity().getContent());

      return prettyPrint(jsonResponseBody);
    }

    private String prettyPrint(Map<String, Object> mapToPrint) throws JsonProcessingException {
      return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mapToPrint);
    }

    /**
     * The unchecked cast lets the caller's target type decide T; Jackson produces a Map, or null
     * for a JSON null body.
     */
    private <T> T getJsonResponseBody(final InputStream jsonEntity) throws IOException {
      return (T) new ObjectMapper().readValue(jsonEntity, new TypeReference<Map<String, Object>>() {
      });
    }
  }

  private static class NoopBodyFormatter extends BodyFormatterImpl {
    public NoopBodyFormatter(final HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(final Localizer designLocalizer) {
      // Used for untyped and 401 responses: the body is not read and the formatted body is null.
      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), null);
    }
  }

  private static class UnrecognizedBodyFormatter extends BodyFormatterImpl {
    public UnrecognizedBodyFormatter(final HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(final Localizer designLocalizer) {
      String template = designLocalizer.getText("response.body.unknown");
      // The header cannot be null here, because this formatter is chosen only after a missing
      // Content-Type is ruled out; a value such as "text/html" is the template's single format
      // argument.
      String formattedString = String.format(template, httpResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue());

      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), formattedString);
    }
  }

  @Override
  public FormattedHttpResponse parseHttpResponse(final HttpResponse httpResponse, final Localizer designLocalizer) throws IOException {
    BodyFormatter formatter;
    Header contentType = httpResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE);

    // The 401 check comes first, so an unauthorized response is never parsed even when it declares
    // JSON.
    if (contentType == null || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
      formatter = new NoopBodyFormatter(httpResponse);
    } else if (contentType.getValue().contains(ContentType.APPLICATION_JSON.getMimeType())) {
      // Reached when the value contains application/json as a substring, so "application/json;
      // charset=utf-8" also qualifies.
      formatter = new JsonBodyFormatter(httpResponse);
    } else if (ContentType.APPLICATION_OCTET_STREAM.getMimeType().equals(contentType.getValue())) {
      // Reached only for an exact "application/octet-stream" value; with parameters appended, the
      // value falls through to the unrecognized formatter.
      formatter = new BinaryBodyFormatter(httpResponse);
    } else {
      formatter = new UnrecognizedBodyFormatter(httpResponse);
    }

    return formatter.parse(designLocalizer);
  }

  @Override
  public boolean isValidResponseType(final HttpResponse httpResponse) {
    Header contentTypeHeader = httpResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE);
    // True when the header is absent, its value is null, or it contains application/json, so
    // "text/html" gives false; unlike parseHttpResponse, the status code plays no part.
    return contentTypeHeader == null ||
        contentTypeHeader.getValue() == null ||
        contentTypeHeader.getValue().contains(ContentType.APPLICATION_JSON.getMimeType());
  }

  /**
   * Implemented by the private formatters; parse may read the response entity, so it can throw
   * IOException.
   */
  public interface BodyFormatter {
    FormattedHttpResponse parse(final Localizer designLocalizer) throws IOException;
  }

}
