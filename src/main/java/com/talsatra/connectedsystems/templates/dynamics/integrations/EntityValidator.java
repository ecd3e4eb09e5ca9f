package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A single-method interface, so an entity check can be supplied as a lambda.
 */
@FunctionalInterface
public interface EntityValidator {

    /**
     * Is the entity valid for the integration?
     */
    boolean isValidEntity(final JsonNode jsonNode);
}
