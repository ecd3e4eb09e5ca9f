package com.talsatra.integration.sharepoint;

import static com.talsatra.integration.sap.SapJobsTest.at;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatra.integration.sharepoint.function.SharePointJobsTest;
import com.talsatra.integration.sharepoint.util.GenericConverterUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the older SharePoint calls rest on: how the URI is built, the form digest fetched
 * before every write, and retries on exceptions only. The calls go to a plain HTTP server of the
 * test that records each request and gives one fixed answer (or none).
 */
class SharePointRulesTest {

  /** Records the request line and headers (and body) of each request; answers each with the reply, or never when null. */
  private static final class RecordingServer implements AutoCloseable {

    private final ServerSocket socket;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    RecordingServer(final String reply) throws Exception {
      socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
      final Thread thread = new Thread(() -> {
        while (!socket.isClosed()) {
          try {
            final Socket client = socket.accept();
            final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            final StringBuilder request = new StringBuilder();
            int length = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
              request.append(line).append('\n');
              length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
            }
            final char[] body = new char[length];
            for (int read = 0; read < length; read += in.read(body, read, length - read)) {
            }
            requests.add(request.append(body).toString());
            if (reply != null) {
              client.getOutputStream().write((reply.startsWith("HTTP") ? reply : "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                  + "Content-Length: " + reply.length() + "\r\nConnection: close\r\n\r\n" + reply).getBytes(StandardCharsets.ISO_8859_1));
              client.close();
            }
          } catch (Exception e) {
            // closed
          }
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    Map<String, Object> invoke(final String method, final String subsitePath, final int retries, final Object params) {
      return SharePointJobsTest.run(Map.of(), "SharePointInvoke#sharepointinvoke_talsatra_internal", "SP_TEAM", "http://localhost",
          subsitePath, socket.getLocalPort(), "/_api/web/items(1)", method, 300, retries, params);
    }

    @Override
    public void close() throws Exception {
      socket.close();
    }
  }

  @Test
  void fullUriIsHostSubsiteAndQueryWithThePortForced() throws Exception {
    assertEquals("https://contoso.sharepoint.com:8443/sites/team/_api/web?$select=Title",
        GenericConverterUtil.createFullUri("https://contoso.sharepoint.com:443", "/sites/team", 8443, "/_api/web?$select=Title"));
    assertEquals("http://intranet:80/_api/web", GenericConverterUtil.createFullUri("intranet", null, 80, "/_api/web"));
    assertEquals("http://intranet:80/_api/web", GenericConverterUtil.createFullUri("intranet", "", 80, "/_api/web"));
  }

  @Test
  void writesFetchAFormDigestFirstAndSendItBack() throws Exception {
    try (RecordingServer server = new RecordingServer("{\"d\":{\"GetContextWebInformation\":{\"FormDigestValue\":\"0xD1,2026\"}}}")) {
      final Map<String, Object> merged = server.invoke("Merge", "/sites/team", 1, Map.of("Title", "Minutes"));
      assertEquals("0xD1,2026", at(merged, "result", "result", "d", "GetContextWebInformation", "FormDigestValue"));
      assertEquals(2, server.requests.size());
      assertEquals("POST /sites/team/_api/contextinfo HTTP/1.1", server.requests.get(0).split("\n")[0]);
      final String write = server.requests.get(1);
      assertEquals("POST /sites/team/_api/web/items(1) HTTP/1.1", write.split("\n")[0]);
      for (String header : new String[] {"X-RequestDigest: 0xD1,2026", "X-HTTP-Method: MERGE", "If-Match: *",
          "Content-Type: application/json;odata=verbose", "Authorization: Basic Q09OVE9TT1xzcC5pbnRlZ3JhdGlvbjpTcHJpbmctMjAyNi1pbnRlZ3JhdGlvbg=="}) {
        assertEquals(true, write.contains("\n" + header + "\n"), header + " in " + write);
      }
      assertEquals(true, write.endsWith("\n{\"Title\":\"Minutes\"}"), write);
    }
    try (RecordingServer server = new RecordingServer("{\"d\":{}}")) {
      final Map<String, Object> posted = server.invoke("POST", "", 1, null);
      assertEquals("Unable to retrieve RequestDigest to execute POST request", at(posted, "result", "error", "message"));
      assertEquals(List.of("POST /_api/contextinfo HTTP/1.1"), List.of(server.requests.get(0).split("\n")[0]));
      assertEquals(1, server.requests.size());
    }
  }

  @Test
  void onlyExceptionsAreRetriedUpToTheNumberOfAttempts() throws Exception {
    try (RecordingServer silent = new RecordingServer(null)) {
      final Map<String, Object> timedOut = silent.invoke("GET", "/sites/team", 3, null);
      assertEquals("Exceeded allowed retry attempts", at(timedOut, "result", "error", "message"));
      assertEquals(3, silent.requests.size());
    }
    try (RecordingServer failing = new RecordingServer("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 4\r\n\r\nboom")) {
      final Map<String, Object> failed = failing.invoke("GET", "/sites/team", 3, null);
      assertEquals("HTTP/1.1 500 Internal Server Error , boom", at(failed, "result", "error", "message"));
      assertEquals(1, failing.requests.size());
    }
  }
}
