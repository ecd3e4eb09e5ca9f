// Stand-in: DocuSign's account server for the developer environment (account-d.docusign.com/oauth).
package stubs.servers;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * The authorization page answers a registered integration key at once, as if the user had signed
 * in and consented. The token endpoint takes that code (client authenticated by Basic header or
 * form), or a JWT bearer assertion signed with the RSA key registered for the integration key (its
 * iss). Tokens are for the eSignature API at demo.docusign.net. Integration keys, secrets and RSA
 * keys are those of "docusign" and "docusign-jwt" in stubs/clients.properties.
 */
public final class DocuSignSignIn implements StubService {

  static final String SERVICE = "docusign";

  static final String JWT_SERVICE = "docusign-jwt";

  static final String API_AUDIENCE = "demo.docusign.net";

  static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

  private static final String ACCOUNT_SERVER = "account-d.docusign.com";

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    if (path.equals("/oauth/auth")) {
      authorize(exchange);
    } else if (path.equals("/oauth/token")) {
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
      Http.sendHtml(exchange, 400, "<p>The client ID provided is not registered with DocuSign.</p><p>invalid_client</p>");
      return;
    }
    if (redirectUri == null || redirectUri.isEmpty() || !"code".equals(query.get("response_type"))) {
      Http.sendHtml(exchange, 400, "<p>invalid_request</p>");
      return;
    }
    final String code = AuthorizationCodes.issue(new AuthorizationCodes.Grant(
        clientId, redirectUri, API_AUDIENCE, Clients.user(SERVICE), query.get("scope")));
    Http.redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + Http.encode(code)
        + (query.containsKey("state") ? "&state=" + Http.encode(query.get("state")) : ""));
  }

  private void token(final HttpExchange exchange) throws IOException {
    final Map<String, String> form = Http.form(exchange);
    final String grantType = form.get("grant_type");
    if (JWT_BEARER.equals(grantType)) {
      jwtGrant(exchange, form.get("assertion"));
      return;
    }
    if (!"authorization_code".equals(grantType)) {
      Http.sendJson(exchange, 400, Http.map("error", "unsupported_grant_type"));
      return;
    }
    final String[] basic = Http.basic(exchange);
    final String clientId = basic != null ? basic[0] : form.get("client_id");
    final String clientSecret = basic != null ? basic[1] : form.get("client_secret");
    final String registered = Clients.secret(SERVICE, clientId);
    if (registered == null || !registered.equals(clientSecret)) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_client"));
      return;
    }
    final AuthorizationCodes.Grant grant = AuthorizationCodes.redeem(form.get("code"), clientId, form.get("redirect_uri"));
    if (grant == null) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_grant"));
      return;
    }
    Http.sendJson(exchange, 200, Http.map(
        "access_token", Tokens.issue(grant.audience, grant.subject, 28800),
        "token_type", "Bearer",
        "refresh_token", Tokens.issue("refresh:" + clientId, grant.subject, 30L * 24 * 3600),
        "expires_in", 28800));
  }

  /**
   * The assertion's iss is the integration key, sub the user to act for, aud the account server;
   * it must be signed with RS256 by the key registered for the integration key and not expired.
   */
  private void jwtGrant(final HttpExchange exchange, final String assertion) throws IOException {
    final SignedJWT jwt;
    final JWTClaimsSet claims;
    try {
      jwt = SignedJWT.parse(assertion == null ? "" : assertion);
      claims = jwt.getJWTClaimsSet();
    } catch (ParseException e) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_request", "error_description", "invalid_jwt"));
      return;
    }
    final X509Certificate certificate = Clients.certificate(JWT_SERVICE, claims.getIssuer());
    if (certificate == null) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "issuer_not_found"));
      return;
    }
    if (!verified(jwt, certificate)) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "no_valid_keys_or_signatures"));
      return;
    }
    if (!claims.getAudience().contains(ACCOUNT_SERVER)) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "invalid_audience"));
      return;
    }
    if (claims.getExpirationTime() == null || !claims.getExpirationTime().after(new Date())) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "expired_grant"));
      return;
    }
    if (claims.getSubject() == null || claims.getSubject().isEmpty()) {
      Http.sendJson(exchange, 400, Http.map("error", "invalid_grant", "error_description", "user_not_found"));
      return;
    }
    Http.sendJson(exchange, 200, Http.map(
        "access_token", Tokens.issue(API_AUDIENCE, claims.getSubject()),
        "token_type", "Bearer",
        "expires_in", Tokens.DEFAULT_LIFETIME_SECONDS));
  }

  /**
   * @return true when the JWT is signed with RS256 by the certificate's key
   */
  static boolean verified(final SignedJWT jwt, final X509Certificate certificate) {
    try {
      return JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm())
          && jwt.verify(new RSASSAVerifier((RSAPublicKey) certificate.getPublicKey()));
    } catch (JOSEException | ClassCastException e) {
      return false;
    }
  }
}
