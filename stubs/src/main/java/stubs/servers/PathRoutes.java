// Stand-in: routes the requests for one host name of the HTTPS stand-in server by path.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands a request to the service of the first path prefix it starts with, in the order added;
 * a path no prefix matches is answered 404. Lets two stand-ins share a host name, for example
 * the Google sign-in ("/oauth2/") and the Drive API on www.googleapis.com.
 */
public final class PathRoutes implements StubService {

  private final Map<String, StubService> routes = new LinkedHashMap<>();

  /**
   * @param prefix the start of the paths, such as "/oauth2/"; "/" takes every path
   * @param service the service for those paths
   * @return this, to add the next route
   */
  public PathRoutes add(final String prefix, final StubService service) {
    routes.put(prefix, service);
    return this;
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    for (final Map.Entry<String, StubService> route : routes.entrySet()) {
      if (path.startsWith(route.getKey())) {
        route.getValue().handle(exchange);
        return;
      }
    }
    Http.sendText(exchange, 404, "Not Found");
  }
}
