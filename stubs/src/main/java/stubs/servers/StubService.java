// Stand-in: one outside server (or part of one) served by the HTTPS stand-in server, StubServers.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Answers the requests for one host name (or a path under it) of the HTTPS stand-in server.
 */
public interface StubService {

  /**
   * Answers one request; {@link Http} has what most answers need.
   *
   * @param exchange the request and its response
   * @throws IOException when the exchange fails; the server answers 500
   */
  void handle(HttpExchange exchange) throws IOException;
}
