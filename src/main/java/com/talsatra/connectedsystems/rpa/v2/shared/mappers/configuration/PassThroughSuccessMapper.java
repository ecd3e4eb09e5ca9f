/*
 * Wraps a successful result unchanged in a one-entry map under the key "Result".
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class PassThroughSuccessMapper<T> implements SuccessMapper<T> {

    public static final String RESULT = "Result";

    public Map<String, Object> map(T t) throws InvocationResponseException {
        // Guava's ImmutableMap.of throws NullPointerException for a null value, so a null result
        // fails here.
        return ImmutableMap.of(RESULT, t);
    }

}
