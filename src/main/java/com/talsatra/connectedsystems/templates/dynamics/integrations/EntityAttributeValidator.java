package com.talsatra.connectedsystems.templates.dynamics.integrations;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A single-method interface, so an attribute check can be supplied as a lambda.
 */
@FunctionalInterface
public interface EntityAttributeValidator {

    /**
     * Is the entity attribute valid for use in the action?
     */
    boolean isValidEntityAttribute(final JsonNode jsonNode);
}
