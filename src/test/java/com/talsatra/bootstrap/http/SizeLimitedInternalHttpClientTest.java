/*
 * Serves bodies of a chosen size from a local HTTP server and checks two cases: a body within the
 * limit of SizeLimitedInternalHttpClient stays readable after the client is closed, and a body one
 * byte over the limit throws ResponseSizeException, which names the limit in megabytes. The server
 * starts once for the class on a free loopback port and stops after all tests.
 */
package com.talsatra.bootstrap.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatra.bootstrap.io.ResponseSizeException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SizeLimitedInternalHttpClientTest {

  private static HttpServer server;

  /**
   * Answers /bytes/N with N bytes, sent in chunks so the client learns the size only by reading.
   */
  @BeforeAll
  static void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/bytes/", exchange -> {
      final int size = Integer.parseInt(exchange.getRequestURI().getPath().substring("/bytes/".length()));
      // A response length of 0 makes this server use chunked transfer encoding, so no
      // Content-Length header gives the client the size in advance.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        final byte[] chunk = new byte[64 * 1024];
        // Writes 64 KB chunks and trims the last one, so /bytes/1000 sends a single 1000-byte
        // write.
        for (int sent = 0; sent < size; sent += chunk.length) {
          out.write(chunk, 0, Math.min(chunk.length, size - sent));
        }
      } catch (IOException e) {
        // The client stopped reading.
      }
    });
    server.start();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private static HttpGet get(final int size) {
    return new HttpGet("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/bytes/" + size);
  }

  /**
   * A proxy configuration with its flags off and a predicate that matches no URL.
   */
  private static final ProxyConfigData NO_PROXY = new ProxyConfigData(false, null, 0, false, null, null, url -> false);

  @Test
  void aBodyWithinTheLimitCanBeReadAfterTheClientCloses() throws IOException {
    final HttpResponse response;
    try (SizeLimitedInternalHttpClient client = new SizeLimitedInternalHttpClient(NO_PROXY)) {
      // The response is used only after the try block has closed the client, which shows that the
      // body outlives the client.
      response = client.execute(get(1000));
    }
    assertEquals(1000, EntityUtils.toByteArray(response.getEntity()).length);
  }

  @Test
  void aBodyOverTheLimitIsRefused() throws IOException {
    try (SizeLimitedInternalHttpClient client = new SizeLimitedInternalHttpClient(NO_PROXY)) {
      final ResponseSizeException refused = assertThrows(ResponseSizeException.class,
          () -> client.execute(get(SizeLimitedInternalHttpClient.DEFAULT_MAX_SIZE_IN_MB * 1024 * 1024 + 1)));
      assertEquals(SizeLimitedInternalHttpClient.DEFAULT_MAX_SIZE_IN_MB, refused.getSizeInMB());
    }
  }
}
