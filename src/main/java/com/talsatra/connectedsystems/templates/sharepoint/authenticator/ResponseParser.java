/*
 * Turns HTTP responses from the token and SharePoint endpoints into a single string or a typed
 * exception. Each public method passes its own JSON extraction function to parseResponse, which
 * decides by status code alone: 200 parses the body and applies the function, 407 raises a
 * proxy-authentication error, 400/401/403 with a JSON content type become a MicrosoftException
 * built from the body, and anything else becomes an UnrecognizedResponseException. A new
 * ObjectMapper is made per parse, so the class keeps no state beyond its constant.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.MicrosoftException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ProxyAuthenticationRequiredException;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.UnrecognizedResponseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;

/**
 * For parsing responses from the SharePoint web API.
 */
public class ResponseParser {
    private static final String ACCESS_TOKEN_KEY = "access_token";

    /**
     *
     * @param response response that contains json object representing access token
     * @return the access token, or null if it is not present
     */
    public String parseTokenResponse(HttpResponse response) throws IOException, ClientCredentialsBaseException {

        // The JSON pointer "/access_token" yields a missing node when the key is absent, and
        // textValue() on a missing or non-text node gives null, which is where the documented null
        // result comes from.
        Function<JsonNode, String> parseFunciton = node -> node.at("/" + ACCESS_TOKEN_KEY).textValue();

        return parseResponse(response, parseFunciton);
    }

    public String parseDigestResponse(HttpResponse response) throws IOException, ClientCredentialsBaseException {

        Function<JsonNode, String> parseFunction = node -> {
            if (node == null) {
                return null;
            }

            // Reads the verbose OData shape with results wrapped in "d"; e.g.
            // {"d":{"GetContextWebInformation":{"FormDigestValue":"x"}}} returns "x".
            JsonNode digestNode = node.at("/d/GetContextWebInformation/FormDigestValue");

            if (digestNode.isMissingNode()) {
                return null;
            }

            return digestNode.textValue();
        };

        return parseResponse(response, parseFunction);
    }

    public String parseServiceDocument(HttpResponse response) throws IOException, ClientCredentialsBaseException {

        Function<JsonNode, String> parseFunction = node -> {
            if (node == null) {
                return null;
            }

            // The pointer segment "@odata.context" is one literal top-level key; the dot is not a
            // path separator here.
            JsonNode odataNode = node.at("/@odata.context");

            if (odataNode.isMissingNode()) {
                return null;
            }

            return odataNode.textValue();
        };

        return parseResponse(response, parseFunction);
    }

    /**
     * Success is only exactly 200; other 2xx codes such as 201 or 204 fall through to
     * UnrecognizedResponseException.
     */
    private String parseResponse(HttpResponse response, Function<JsonNode, String> responseFunction) throws IOException, ClientCredentialsBaseException {
        final int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {
            final ObjectMapper mapper = new ObjectMapper();
            final HttpEntity entity = response.getEntity();

            // A 200 without a body returns null instead of throwing, so every caller has to treat
            // null as "value not found".
            if (entity == null) {
                return null;
            }
            final JsonNode node = mapper.readTree(entity.getContent());

            return responseFunction.apply(node);
        } else if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            throw new ProxyAuthenticationRequiredException();
        } else if (isMicrosoftResponse(statusCode) && isJsonResponse(response)) {
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode node = mapper.readTree(response.getEntity().getContent());
            throw MicrosoftException.createError(node);
        } else {
            throw new UnrecognizedResponseException(statusCode);
        }
    }

    private boolean isMicrosoftResponse(int statusCode) {
        return statusCode == HttpStatus.SC_BAD_REQUEST // 400
                || statusCode == HttpStatus.SC_UNAUTHORIZED // 401
                || statusCode == HttpStatus.SC_FORBIDDEN; // 403
    }

    /**
     * Either the entity's own content type or the first Content-Type header is enough. The check
     * uses contains, so "application/json; charset=utf-8" matches too.
     */
    private boolean isJsonResponse(HttpResponse response) {
        final HttpEntity entity = response.getEntity();
        final Header contentTypeFromResponse = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        final boolean isJsonEntity = entity != null
                && entity.getContentType() != null
                && entity.getContentType().getValue().contains(ContentType.APPLICATION_JSON.getMimeType());
        final boolean isJsonResponse = contentTypeFromResponse != null
                && contentTypeFromResponse.getValue() != null
                && contentTypeFromResponse.getValue().contains(ContentType.APPLICATION_JSON.getMimeType());
        return isJsonEntity || isJsonResponse;
    }


}
