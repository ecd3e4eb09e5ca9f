package com.talsatra.bootstrap.http;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The HTTP client connectors send their requests with. A client is opened for one execution and
 * closed after it; the response must be read before the client is closed.
 */
public interface InternalHttpClient extends Closeable {

  HttpResponse execute(HttpUriRequest request) throws IOException;
}
