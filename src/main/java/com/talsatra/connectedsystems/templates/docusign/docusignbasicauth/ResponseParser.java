/*
 * Decides whether an HTTP response body holds a non-empty users array, reading it with Jackson.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignbasicauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Response parser to parse http responses
 */
public class ResponseParser {
    private static final String USER_ID = "userId";

    /**
     * Returns false when there is no entity or the users array is empty. For example,
     * {"users":[{"userId":"a"}]} gives true and {"users":[]} gives false. On a JSON object with no
     * users field, withArray adds an empty array, so the result is false.
     */
    boolean isUsersList(HttpResponse response) throws IOException {

        ObjectMapper objectMapper = new ObjectMapper();
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return false;
        }

        JsonNode rootNode = objectMapper.readTree(entity.getContent());
        JsonNode arrayNode = rootNode.withArray("users");
        return arrayNode.size() != 0;
    }
}
