// Stand-in: Google's OAuth 2.0 sign-in (accounts.google.com authorization page, www.googleapis.com/oauth2 token endpoint).
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * The authorization page answers a registered client at once, as if the user had signed in and
 * consented: 302 to the redirect URI with a code. The token endpoint exchanges that code, or a
 * refresh token, for an access token to the Drive API (audience www.googleapis.com). Clients and
 * secrets are those of "google" in stubs/clients.properties.
 */
public final class GoogleSignIn implements StubService {

  static final String SERVICE = "google";

  static final String API_AUDIENCE = "www.googleapis.com";

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    if (path.equals("/o/oauth2/v2/auth")) {
      authorize(exchange);
    } else if (path.equals("/oauth2/v4/token")) {
      token(exchange);
    } else {
      Http.sendText(exchange, 404, "Not Found");
    }
  }

  private void authorize(final HttpExchange exchange) throws IOException {
    final Map<String, String> query = Http.query(exchange);
    final String clientId = query.get("client_id");
    final String redirectUri = query.get("redirect_uri");
    if (Clients.secret(SERVICE, clientId) == null) {
      Http.sendHtml(exchange, 401, "<h1>Access blocked: authorization error</h1>"
          + "<p>The OAuth client was not found.</p><p>Error 401: invalid_client</p>");
      return;
    }
    if (redirectUri == null || redirectUri.isEmpty()) {
      Http.sendHtml(exchange, 400, "<p>Missing required parameter: redirect_uri</p><p>Error 400: invalid_request</p>");
      return;
    }
    final String separator = redirectUri.contains("?") ? "&" : "?";
    if (!"code".equals(query.get("response_type"))) {
      Http.redirect(exchange, redirectUri + separator + "error=unsupported_response_type" + state(query));
      return;
    }
    final String scope = query.getOrDefault("scope", "");
    final String code = AuthorizationCodes.issue(new AuthorizationCodes.Grant(
        clientId, redirectUri, API_AUDIENCE, Clients.user(SERVICE), scope));
    Http.redirect(exchange, redirectUri + separator + "code=" + Http.encode(code) + "&scope=" + Http.encode(scope)
        + state(query));
  }

  private static String state(final Map<String, String> query) {
    return query.containsKey("state") ? "&state=" + Http.encode(query.get("state")) : "";
  }

  private void token(final HttpExchange exchange) throws IOException {
    final Map<String, String> form = Http.form(exchange);
    final String[] basic = Http.basic(exchange);
    final String clientId = basic != null ? basic[0] : form.get("client_id");
    final String clientSecret = basic != null ? basic[1] : form.get("client_secret");
    final String registered = Clients.secret(SERVICE, clientId);
    if (registered == null) {
      Http.sendJson(exchange, 401, Http.map("error", "invalid_client", "error_description", "The OAuth client was not found."));
      return;
    }
    if (!registered.equals(clientSecret)) {
      Http.sendJson(exchange, 401, Http.map("error", "invalid_client", "error_description", "Unauthorized"));
      return;
    }
    final String grantType = form.get("grant_type");
    if ("authorization_code".equals(grantType)) {
      final AuthorizationCodes.Grant grant = AuthorizationCodes.redeem(form.get("code"), clientId, form.get("redirect_uri"));
      if (grant == null) {
        Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "Bad Request"));
        return;
      }
      final String refreshToken = Tokens.issue("refresh:" + clientId, grant.subject, 180L * 24 * 3600);
      Http.sendJson(exchange, 200, Http.map(
          "access_token", Tokens.issue(grant.audience, grant.subject, 3599),
          "expires_in", 3599,
          "refresh_token", refreshToken,
          "scope", grant.scope,
          "token_type", "Bearer"));
    } else if ("refresh_token".equals(grantType)) {
      final String subject = Tokens.subject("refresh:" + clientId, form.get("refresh_token"));
      if (subject == null) {
        Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "Token has been expired or revoked."));
        return;
      }
      Http.sendJson(exchange, 200, Http.map(
          "access_token", Tokens.issue(API_AUDIENCE, subject, 3599),
          "expires_in", 3599,
          "token_type", "Bearer"));
    } else {
      Http.sendJson(exchange, 400, Http.map("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grantType));
    }
  }
}
