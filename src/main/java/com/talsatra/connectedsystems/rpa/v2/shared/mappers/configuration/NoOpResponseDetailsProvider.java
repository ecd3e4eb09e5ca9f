/*
 * Supplies no response details: both overloads return the same shared, empty, immutable map for
 * any input or exception.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class NoOpResponseDetailsProvider<T> implements ResponseDetailsProvider<T> {

    /**
     * One immutable instance is shared by all callers, so callers cannot add entries to it.
     */
    private static final Map<String, Object> emptyMap = ImmutableMap.of();

    public Map<String, Object> getResponseDetails(T t) {
        return emptyMap;
    }

    public Map<String, Object> getResponseDetails(T t, Exception e) {
        return emptyMap;
    }
}
