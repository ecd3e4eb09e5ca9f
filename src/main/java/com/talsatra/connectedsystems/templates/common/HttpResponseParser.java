package com.talsatra.connectedsystems.templates.common;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.sharepoint.diagnostics.FormattedHttpResponseImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

/**
 * This class is responsible for parsing the response from an API.
 * 
 * The HttpResponse will be parsed into it's corresponding {@link FormattedHttpResponse} based on the HttpResponse Content-Type.
 * FormattedHttpResponse wraps the HttpResponse and a pretty printed response body that can be rendered properly in the UI.
 * 
 * TODO :: If SP can support more media types, this will need to be explored more.
 */
public class HttpResponseParser {

  /**
   * Turns a response body into display form. One implementation is picked per response from its
   * Content-Type header.
   */
  public interface BodyFormatter {
    FormattedHttpResponse parse(Localizer localizer) throws IOException;
  }

  private static abstract class BodyFormatterImpl implements BodyFormatter {
    protected final HttpResponse httpResponse;

    public BodyFormatterImpl(HttpResponse httpResponse) {
      this.httpResponse = httpResponse;
    }
  }

  private static class JsonBodyFormatter extends BodyFormatterImpl {
    public JsonBodyFormatter(HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(Localizer designLocalizer) throws IOException {
      // Reads the entity stream to the end. A malformed body surfaces as an IOException from
      // Jackson, since JsonProcessingException extends it.
      final var jsonResponseBody = this.<Map<String, Object>>getJsonResponseBody(httpResponse.getEntity().getContent());
      // The pretty-printed text is kept alongside the parsed map so the UI can render it.
      final var prettierPrinted = prettyPrint(jsonResponseBody);
      return new FormattedHttpResponseImpl(httpResponse, jsonResponseBody, prettierPrinted);
    }

    private String prettyPrint(final Map<String, Object> mapToPrint) throws JsonProcessingException {
      return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mapToPrint);
    }

    private <T> T getJsonResponseBody(final InputStream jsonEntity) throws IOException {
      return (T) new ObjectMapper().readValue(jsonEntity, new TypeReference<Map<String, Object>>() {});
    }
  }

  private static class UnrecognizedBodyFormatter extends BodyFormatterImpl {
    public UnrecognizedBodyFormatter(HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(Localizer designLocalizer) {
      // The header is present here, because this formatter is only chosen when Content-Type
      // exists. Its raw value is put into the designer message.
      final var formattedString = designLocalizer.getText("response.body.unknown", httpResponse.getFirstHeader("Content-Type").getValue());
      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), formattedString);
    }
  }

  private static class NoopBodyFormatter extends BodyFormatterImpl {
    public NoopBodyFormatter(HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(Localizer designLocalizer) throws IOException {
      // A response without a Content-Type header gets no body parsing, only an empty map and a
      // null display string.
      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), null);
    }
  }

  /**
   * Picks a body formatter based on the Content-Type header and builds the FormattedHttpResponse with it.
   *  
   * @param httpResponse Response to format
   * @param designLocalizer Localizer for designer-facing text
   */
  public FormattedHttpResponse parseHttpResponse(final HttpResponse httpResponse, final Localizer designLocalizer) throws IOException {
    final var contentType = httpResponse.getFirstHeader("Content-Type");

    // Substring match, so a value with parameters such as "application/json; charset=utf-8" still
    // selects the JSON formatter. String.contains is case-sensitive.
    final var formatter = (contentType == null)
        ? new NoopBodyFormatter(httpResponse)
        : contentType.getValue().contains(ContentType.APPLICATION_JSON.getMimeType()) ? new JsonBodyFormatter(httpResponse)
            : new UnrecognizedBodyFormatter(httpResponse);

    return formatter.parse(designLocalizer);
  }
}
