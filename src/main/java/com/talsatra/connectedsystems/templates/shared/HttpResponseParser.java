/*
 * Picks a body formatter from the response's Content-Type and status code, then lets it build a
 * FormattedHttpResponse. JSON bodies are read into a map and pretty-printed. Other content types
 * get an empty map plus a localized message naming the type. A missing content type or a 407
 * status gets an empty map and a null body. A new formatter is created for each response and holds
 * it for a single parse call.
 */
package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.localization.Localizer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;

public class HttpResponseParser {

  public FormattedHttpResponse parseHttpResponse(HttpResponse httpResponse, Localizer designLocalizer) throws IOException {
    Header contentType = httpResponse.getFirstHeader("Content-Type");

    BodyFormatter formatter;
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    // The null check comes first so the later getValue calls can't fail. A 407 is tested before
    // the content type, so a proxy-authentication body is never parsed, even when it is JSON.
    if (contentType == null || statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
      formatter = new NoopBodyFormatter(httpResponse);
    } else if (contentType.getValue().contains(ContentType.APPLICATION_JSON.getMimeType())) {
      formatter = new JsonBodyFormatter(httpResponse);
    } else {
      // This formatter reads the Content-Type value again, which this branch guarantees is
      // present.
      formatter = new UnrecognizedBodyFormatter(httpResponse);
    }
    return formatter.parse(designLocalizer);
  }

  public interface BodyFormatter {

    FormattedHttpResponse parse(Localizer designLocalizer) throws IOException;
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
      // The content stream is read once here. A body that is not a top-level JSON object throws an
      // IOException out to the caller of parseHttpResponse.
      Map<String, Object> jsonResponseBody = getJsonResponseBody(httpResponse.getEntity().getContent());
      String prettyPrint = prettyPrint(jsonResponseBody);
      return new FormattedHttpResponseImpl(httpResponse, jsonResponseBody, prettyPrint);
    }

    private String prettyPrint(Map<String, Object> mapToPrint) throws JsonProcessingException {
      // The text is re-serialized from the parsed map, so whitespace and layout follow the pretty
      // printer rather than the original bytes.
      return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mapToPrint);
    }

    private <T> T getJsonResponseBody(InputStream jsonEntity) throws IOException {
      // The cast is unchecked; T is inferred from the assignment target, Map<String, Object> in
      // parse.
      return (T) new ObjectMapper().readValue(jsonEntity, new TypeReference<Map<String, Object>>() {});
    }
  }

  private static class UnrecognizedBodyFormatter extends BodyFormatterImpl {

    public UnrecognizedBodyFormatter(HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(Localizer designLocalizer) {
      // The content type value is passed as the argument of the localized message.
      String formattedString = designLocalizer.getText("response.body.unknown", httpResponse.getFirstHeader("Content-Type").getValue());
      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), formattedString);
    }
  }

  private static class NoopBodyFormatter extends BodyFormatterImpl {

    public NoopBodyFormatter(HttpResponse httpResponse) {
      super(httpResponse);
    }

    @Override
    public FormattedHttpResponse parse(Localizer designLocalizer) throws IOException {
      // A null body makes GenericDetailsProvider leave out its Body entry.
      return new FormattedHttpResponseImpl(httpResponse, new HashMap<>(), null);
    }
  }
}
