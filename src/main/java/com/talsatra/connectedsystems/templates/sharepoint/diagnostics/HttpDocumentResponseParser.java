/*
 * Turns an HTTP response into a FormattedHttpResponse and treats a 200 reply as a file to store.
 * On 200, parseHttpResponse streams the body into the context's download service, using the folder
 * and file name from the integration configuration. It returns the saved document under the key
 * "document". Any other status is read as text and parsed as a JSON object. isValidResponseType
 * admits only responses whose first Content-Type header contains the octet-stream type.
 */
package com.talsatra.connectedsystems.templates.sharepoint.diagnostics;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * Saves a successful binary response as a document instead of returning its body.
 */
public class HttpDocumentResponseParser implements HttpResponseParser {

  /**
   * Supplies the document download service used on each successful call.
   */
  private final ExecutionContext context;
  /**
   * Queried on every 200 response for the saveDocFolder and fileName values.
   */
  private final SimpleConfiguration integrationConfiguration;

  public HttpDocumentResponseParser(ExecutionContext context,
      SimpleConfiguration integrationConfiguration) {
    this.context = context;
    this.integrationConfiguration = integrationConfiguration;
  }

  @Override
  public FormattedHttpResponse parseHttpResponse(final HttpResponse httpResponse, final Localizer designLocalizer) throws IOException {
    // Only exactly 200 counts as success, so a 201 or 204 takes the error path and has its whole
    // body read as text.
    int httpResponseCode = httpResponse.getStatusLine().getStatusCode();

    // Unsuccessful HttpStatus
    if (httpResponseCode != HttpStatus.SC_OK) {
      String response = designLocalizer.getText("response.body.binary");
      String responsebody = EntityUtils.toString(httpResponse.getEntity());
      Map<String, Object> responseBodyJson;
      // A body that is not a JSON object, such as plain text or an array, gives an empty map
      // instead of failing the call.
      try {
        responseBodyJson = new ObjectMapper().readValue(responsebody,
            new TypeReference<Map<String, Object>>() {
            });
      } catch (JsonProcessingException e) {
        responseBodyJson = ImmutableMap.of();
      }
      return new FormattedHttpResponseImpl(httpResponse, responseBodyJson, response);
    } else {
      // The entity stream goes straight to the download service, so the body is not buffered here.
      InputStream inputStream = httpResponse.getEntity().getContent();

      // The configuration values must be a Long and a String, or the casts fail.
      Long parentFolderId = (Long) integrationConfiguration.getValue("saveDocFolder");
      String fileName = (String) integrationConfiguration.getValue("fileName");

      Document document = context.getDocumentDownloadService().downloadDocument(inputStream, parentFolderId, fileName);
      String formattedString = designLocalizer.getText("response.body.binary");

      // Both paths use the same localized binary text, so callers tell them apart by status or by
      // the "document" key.
      return new FormattedHttpResponseImpl(httpResponse, ImmutableMap.of("document", document), formattedString);
    }
  }

  @Override
  public boolean isValidResponseType(final HttpResponse httpResponse) {
    // Only the first Content-Type header is checked. The match is by substring, so
    // "application/octet-stream; name=a.pdf" is accepted.
    Header contentTypeHeader = httpResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE);
    // A missing header or value counts as invalid. This is the opposite of the JSON parser.
    return contentTypeHeader != null && contentTypeHeader.getValue() != null && contentTypeHeader.getValue().contains(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
  }

}
