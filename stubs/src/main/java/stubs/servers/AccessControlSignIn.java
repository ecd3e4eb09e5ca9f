// Stand-in: SharePoint's Access Control Service (accounts.accesscontrol.windows.net), app-only tokens.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code POST /{realm}/tokens/OAuth/2} with client credentials: client_id
 * "{application id}@{realm}", client_secret, and resource
 * "00000003-0000-0ff1-ce00-000000000000/{SharePoint host}@{realm}". The token is for that host.
 * Clients are those of "acs" in stubs/clients.properties; errors have the Entra ID body shape.
 */
public final class AccessControlSignIn implements StubService {

  /**
   * Checks a token request to /{realm}/tokens/OAuth/2 against the realm, the grant type, the
   * registered client, its secret and the SharePoint resource, in that order. If all pass, it
   * returns a bearer token for that SharePoint host that lasts 3599 seconds.
   */
  static final String SERVICE = "acs";

  /**
   * The principal id of SharePoint, then its host and the realm.
   */
  private static final Pattern SHAREPOINT_RESOURCE = Pattern.compile("00000003-0000-0ff1-ce00-000000000000/([^@/]+)@(.+)");

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String[] segments = exchange.getRequestURI().getPath().split("/");
    if (segments.length != 5 || !"tokens".equals(segments[2]) || !"OAuth".equals(segments[3]) || !"2".equals(segments[4])) {
      Http.sendText(exchange, 404, "Not Found");
      return;
    }
    final String realm = segments[1];
    final Map<String, String> form = Http.form(exchange);
    final String clientId = form.get("client_id");
    // A realm is known here only when some registered client id ends with it, unlike the real
    // service, whose tenants do not depend on these registrations.
    if (Clients.clientIds(SERVICE).stream().noneMatch(id -> id.endsWith("@" + realm))) {
      MicrosoftSignIn.error(exchange, 400, "invalid_request", 90002, "Tenant '" + realm + "' not found. Check to make "
          + "sure you have the correct tenant ID and are signing into the correct cloud.");
      return;
    }
    if (!"client_credentials".equals(form.get("grant_type"))) {
      MicrosoftSignIn.error(exchange, 400, "unsupported_grant_type", 70003,
          "The app requested an unsupported grant type '" + form.get("grant_type") + "'.");
      return;
    }
    final String registered = Clients.secret(SERVICE, clientId);
    if (registered == null || !clientId.endsWith("@" + realm)) {
      MicrosoftSignIn.error(exchange, 400, "unauthorized_client", 700016, MicrosoftSignIn.appNotFound(clientId, realm));
      return;
    }
    if (!registered.equals(form.get("client_secret"))) {
      MicrosoftSignIn.error(exchange, 401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret "
          + "being sent in the request is the client secret value, not the client secret ID, for a secret added to app '"
          + clientId + "'.");
      return;
    }
    final String resource = form.get("resource");
    final Matcher matcher = SHAREPOINT_RESOURCE.matcher(resource == null ? "" : resource);
    if (!matcher.matches() || !matcher.group(2).equals(realm)) {
      MicrosoftSignIn.error(exchange, 400, "invalid_resource", 500011, "The resource principal named " + resource
          + " was not found in the tenant named " + realm + ".");
      return;
    }
    final long now = Instant.now().getEpochSecond();
    Http.sendJson(exchange, 200, Http.map(
        "token_type", "Bearer",
        "expires_in", "3599",
        "not_before", String.valueOf(now),
        "expires_on", String.valueOf(now + 3599),
        "resource", resource,
        "access_token", Tokens.issue(matcher.group(1), clientId, 3599)));
  }
}
