/*
 * Builds the key-value details shown for a document download, after both success and failure.
 * Success details list the status line, every header and the file name. Failure details reproduce
 * the HTTP response carried by a DownloadDocumentException, with the JSON body parsed into a
 * nested map. Otherwise, or when the body can't be parsed, they collapse to one localized error
 * entry.
 */
package com.talsatra.connectedsystems.templates.docusign;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DownloadResult;
import com.talsatra.connectedsystems.templates.docusign.executor.exception.DownloadDocumentException;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.StatusLine;

public class DownloadDocumentResponseDetailsProvider implements ResponseDetailsProvider<DownloadResult> {

    protected final ExecutionContext executionContext;
    protected final Function<Locale, Localizer> localizerFactory;

    public DownloadDocumentResponseDetailsProvider(ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
        this.localizerFactory = localizerFactory;
        this.executionContext = executionContext;
    }

    /**
     * Returns a new designer-locale localizer on each call; nothing is cached.
     */
    public Localizer getLocalizer() {
        return localizerFactory.apply(executionContext.getDesignerLocale());
    }

    @Override
    public Map<String, Object> getResponseDetails(DownloadResult response) {
        if (null == response) {
            return Collections.emptyMap();
        }
        Map<String, Object> responseMap = new LinkedHashMap<>();
        responseMap.put("Status Line", response.getStatusLine().toString());
        Arrays.stream(response.getHeaders()).forEach(h -> responseMap.put(h.getName(), h.getValue()));
        if (null != response.getDocument()) {
            responseMap.put("Document", response.getFileName());
        }
        return responseMap;
    }

    @Override
    public Map<String, Object> getResponseDetails(DownloadResult delegateResponse, Exception exception) {
        if (!(exception instanceof DownloadDocumentException)) {
            return getErrorMap(exception);
        }
        DownloadDocumentException downloadDocumentException = (DownloadDocumentException) exception;
        FormattedHttpResponse formattedHttpResponse = downloadDocumentException.getFormattedHttpResponse();
        if (formattedHttpResponse == null) {
            return getErrorMap(exception);
        }

        Map<String, Object> responseMap = new LinkedHashMap<>();

        StatusLine statusLine = formattedHttpResponse.getStatusLine();
        // Only protocol and code are kept, so protocol HTTP/1.1 with code 404 gives "HTTP/1.1
        // 404", with no reason phrase.
        responseMap.put("Status Line", String.format("%s %s", statusLine.getProtocolVersion(), statusLine.getStatusCode()));

        Arrays.stream(formattedHttpResponse.getHeaders()).forEach(h -> responseMap.put(h.getName(), h.getValue()));

        if (formattedHttpResponse.getFormattedResponseBody() != null) {
            try {
                // The body must parse as a JSON object. An array, a scalar or malformed text
                // throws IOException, and the whole details map, headers included, is then
                // replaced by the error map for that parse exception.
                responseMap.put("Body", retrieveResponseBodyFromJson(formattedHttpResponse.getFormattedResponseBody()));
            } catch (IOException e) {
                return getErrorMap(e);
            }
        }
        return responseMap;
    }

    private Map<String, Object> retrieveResponseBodyFromJson(String jsonString) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(jsonString, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Only the designer-side error is shown. ImmutableMap rejects null values, so the title,
     * message and detail must all be non-null or this throws.
     */
    private Map<String, Object> getErrorMap(Exception exception) {
        DocuSignExceptionToIntegrationErrorMapper errorMapper =
                new DocuSignExceptionToIntegrationErrorMapper(executionContext, localizerFactory);
        ErrorTuple<IntegrationError> errorTuple = errorMapper.mapException(exception);
        IntegrationError integrationError = errorTuple.getDesignerError();
        return ImmutableMap.of("Error", ImmutableMap.of("title", integrationError.getTitle(),
                "message", integrationError.getMessage(), "detail", integrationError.getDetail()));
    }
}
