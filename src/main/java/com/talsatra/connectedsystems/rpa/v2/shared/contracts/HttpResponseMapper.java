/*
 * Converts an Apache HttpResponse into T and may throw IOException while reading it.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface HttpResponseMapper<T>{

    T map(HttpResponse response) throws IOException;
}
