/*
 * Reads an HTTP entity into T; the default jsonParser creates a new Gson instance on every call.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpEntity;

public interface Parser<T> {

    T parse(HttpEntity entity) throws IOException;

    default Gson jsonParser() {
        return new Gson();
    }
}
