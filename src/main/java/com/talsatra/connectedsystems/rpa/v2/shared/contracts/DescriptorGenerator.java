/*
 * Yields a property descriptor wrapped in Optional, so it may return none; hasError is false
 * unless an implementation overrides it.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;

import java.util.Optional;

public interface DescriptorGenerator {

    Optional<PropertyDescriptor> generate();

    default boolean hasError() {
        return false;
    }
}
