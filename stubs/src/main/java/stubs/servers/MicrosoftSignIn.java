// Stand-in: Microsoft Entra ID sign-in (login.microsoftonline.com), OAuth 2.0 v1 and v2.0 endpoints.
package stubs.servers;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Serves, per tenant (directory id):
 * <ul>
 *   <li>{@code /{tenant}/oauth2/authorize}: answers a registered application at once, as if the
 *   user had signed in and consented, with 302 to the redirect URI and a code for the resource;</li>
 *   <li>{@code /{tenant}/oauth2/token} (v1): the authorization code, and client credentials with a
 *   client secret and a resource;</li>
 *   <li>{@code /{tenant}/oauth2/v2.0/token}: client credentials with a client secret or a JWT
 *   client assertion signed by the registered certificate (x5t thumbprint and RS256 signature
 *   checked), for a scope "{resource}/.default".</li>
 * </ul>
 * Tokens are for the resource's host name. Applications are those of "microsoft" (secret) and
 * "microsoft-cert" (certificate) in stubs/clients.properties, keyed "{tenant}/{application id}".
 * Errors have the body shape of Entra ID: error, error_description "AADSTSnnn: ...", error_codes.
 */
public final class MicrosoftSignIn implements StubService {

  static final String SERVICE = "microsoft";

  static final String CERT_SERVICE = "microsoft-cert";

  private static final String ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    final String[] segments = exchange.getRequestURI().getPath().split("/");
    // "/{tenant}/oauth2/token" splits into "", tenant, "oauth2", "token".
    if (segments.length < 4 || !"oauth2".equals(segments[2])) {
      Http.sendText(exchange, 404, "Not Found");
      return;
    }
    final String tenant = segments[1];
    final String endpoint = String.join("/", Arrays.copyOfRange(segments, 3, segments.length));
    if (!knownTenant(tenant)) {
      final String text = "Tenant '" + tenant + "' not found. Check to make sure you have the correct tenant ID and are "
          + "signing into the correct cloud.";
      if ("authorize".equals(endpoint)) {
        Http.sendHtml(exchange, 400, "<p>AADSTS90002: " + text + "</p>");
      } else {
        error(exchange, 400, "invalid_request", 90002, text);
      }
      return;
    }
    switch (endpoint) {
      case "authorize":
        authorize(exchange, tenant);
        break;
      case "token":
        token(exchange, tenant, false);
        break;
      case "v2.0/token":
        token(exchange, tenant, true);
        break;
      default:
        Http.sendText(exchange, 404, "Not Found");
    }
  }

  private static boolean knownTenant(final String tenant) {
    return Clients.clientIds(SERVICE).stream().anyMatch(id -> id.startsWith(tenant + "/"))
        || Clients.clientIds(CERT_SERVICE).stream().anyMatch(id -> id.startsWith(tenant + "/"));
  }

  private void authorize(final HttpExchange exchange, final String tenant) throws IOException {
    final Map<String, String> query = Http.query(exchange);
    final String clientId = query.get("client_id");
    final String redirectUri = query.get("redirect_uri");
    if (Clients.secret(SERVICE, tenant + "/" + clientId) == null) {
      Http.sendHtml(exchange, 400, "<p>AADSTS700016: " + appNotFound(clientId, tenant) + "</p>");
      return;
    }
    if (redirectUri == null || redirectUri.isEmpty() || !"code".equals(query.get("response_type"))) {
      Http.sendHtml(exchange, 400, "<p>AADSTS900144: The request body must contain the following parameter: "
          + "'redirect_uri' and 'response_type=code'.</p>");
      return;
    }
    final String resource = query.get("resource");
    final String code = AuthorizationCodes.issue(new AuthorizationCodes.Grant(
        clientId, redirectUri, resource == null ? "" : host(resource), Clients.user(SERVICE), resource));
    Http.redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + Http.encode(code)
        + (query.containsKey("state") ? "&state=" + Http.encode(query.get("state")) : "")
        + "&session_state=" + UUID.randomUUID());
  }

  private void token(final HttpExchange exchange, final String tenant, final boolean v2) throws IOException {
    final Map<String, String> form = Http.form(exchange);
    final String clientId = form.get("client_id");
    final String grantType = form.get("grant_type");
    if (!"client_credentials".equals(grantType) && !("authorization_code".equals(grantType) && !v2)) {
      error(exchange, 400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + grantType + "'.");
      return;
    }
    final boolean assertion = v2 && form.containsKey("client_assertion");
    if (!(assertion ? authenticatedByAssertion(exchange, tenant, clientId, form) : authenticatedBySecret(exchange, tenant, clientId, form))) {
      return;
    }
    if ("authorization_code".equals(grantType)) {
      final AuthorizationCodes.Grant grant = AuthorizationCodes.redeem(form.get("code"), clientId, form.get("redirect_uri"));
      if (grant == null) {
        error(exchange, 400, "invalid_grant", 70000, "Provided grant is invalid or malformed.");
        return;
      }
      sendToken(exchange, grant.audience, grant.subject, grant.scope, false);
      return;
    }
    final String resource = v2 ? form.get("scope") : form.get("resource");
    if (resource == null || resource.isEmpty()) {
      error(exchange, 400, "invalid_request", 900144,
          "The request body must contain the following parameter: '" + (v2 ? "scope" : "resource") + "'.");
      return;
    }
    if (v2 && !resource.endsWith("/.default")) {
      error(exchange, 400, "invalid_scope", 1002012, "The provided value for scope " + resource + " is not valid. "
          + "Client credential flows must have a scope value with /.default suffixed to the resource identifier "
          + "(application ID URI).");
      return;
    }
    final String audience = host(v2 ? resource.substring(0, resource.length() - "/.default".length()) : resource);
    if (audience == null) {
      error(exchange, 400, "invalid_resource", 500011, "The resource principal named " + resource
          + " was not found in the tenant named " + tenant + ".");
      return;
    }
    sendToken(exchange, audience, clientId, resource, v2);
  }

  private static boolean authenticatedBySecret(final HttpExchange exchange, final String tenant, final String clientId,
                                               final Map<String, String> form) throws IOException {
    final String registered = Clients.secret(SERVICE, tenant + "/" + clientId);
    if (registered == null) {
      error(exchange, 400, "unauthorized_client", 700016, appNotFound(clientId, tenant));
      return false;
    }
    final String secret = form.get("client_secret");
    if (secret == null) {
      error(exchange, 401, "invalid_client", 7000218,
          "The request body must contain the following parameter: 'client_assertion' or 'client_secret'.");
      return false;
    }
    if (!registered.equals(secret)) {
      error(exchange, 401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret being sent in the "
          + "request is the client secret value, not the client secret ID, for a secret added to app '" + clientId + "'.");
      return false;
    }
    return true;
  }

  /**
   * The assertion must name the application as iss and sub, this endpoint as aud, be valid now,
   * and carry the registered certificate's SHA-1 thumbprint as x5t and its key's RS256 signature.
   */
  private static boolean authenticatedByAssertion(final HttpExchange exchange, final String tenant, final String clientId,
                                                  final Map<String, String> form) throws IOException {
    if (!ASSERTION_TYPE.equals(form.get("client_assertion_type"))) {
      error(exchange, 400, "invalid_request", 50027, "JWT token is invalid or malformed. [Reason - client_assertion_type "
          + "must be " + ASSERTION_TYPE + ".]");
      return false;
    }
    final SignedJWT jwt;
    final JWTClaimsSet claims;
    try {
      jwt = SignedJWT.parse(form.get("client_assertion"));
      claims = jwt.getJWTClaimsSet();
    } catch (ParseException e) {
      error(exchange, 400, "invalid_request", 50027, "JWT token is invalid or malformed.");
      return false;
    }
    final X509Certificate certificate = Clients.certificate(CERT_SERVICE, tenant + "/" + clientId);
    if (certificate == null && Clients.secret(SERVICE, tenant + "/" + clientId) == null) {
      error(exchange, 400, "unauthorized_client", 700016, appNotFound(clientId, tenant));
      return false;
    }
    @SuppressWarnings("deprecation")
    final Base64URL x5t = jwt.getHeader().getX509CertThumbprint();
    if (certificate == null || x5t == null || !Arrays.equals(x5t.decode(), thumbprint(certificate))) {
      error(exchange, 401, "invalid_client", 700027, "Client assertion contains an invalid signature. [Reason - The key "
          + "was not found., Thumbprint of key used by client: '" + (x5t == null ? "" : hex(x5t.decode()))
          + "', Please visit the Azure Portal to see configured keys for app Id '" + clientId + "'.]");
      return false;
    }
    if (!DocuSignSignIn.verified(jwt, certificate)) {
      error(exchange, 401, "invalid_client", 700027, "Client assertion contains an invalid signature. [Reason - The "
          + "provided signature value did not match the expected signature value.]");
      return false;
    }
    final String endpoint = "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token";
    if (!clientId.equals(claims.getIssuer()) || !clientId.equals(claims.getSubject())
        || !claims.getAudience().contains(endpoint)) {
      error(exchange, 400, "invalid_request", 50027, "JWT token is invalid or malformed. [Reason - iss and sub must be "
          + "the application id, aud " + endpoint + ".]");
      return false;
    }
    final Date now = new Date();
    if (claims.getExpirationTime() == null || !claims.getExpirationTime().after(now)
        || (claims.getNotBeforeTime() != null && claims.getNotBeforeTime().after(new Date(now.getTime() + 300_000)))) {
      error(exchange, 401, "invalid_client", 700024, "Client assertion is not within its valid time range.");
      return false;
    }
    return true;
  }

  private static void sendToken(final HttpExchange exchange, final String audience, final String subject,
                                final String resource, final boolean v2) throws IOException {
    final String token = Tokens.issue(audience, subject, 3599);
    if (v2) {
      Http.sendJson(exchange, 200, Http.map("token_type", "Bearer", "expires_in", 3599, "ext_expires_in", 3599,
          "access_token", token));
      return;
    }
    final long now = Instant.now().getEpochSecond();
    Http.sendJson(exchange, 200, Http.map("token_type", "Bearer", "expires_in", "3599", "ext_expires_in", "3599",
        "expires_on", String.valueOf(now + 3599), "not_before", String.valueOf(now), "resource", resource,
        "access_token", token));
  }

  /**
   * Sends an Entra ID error: {"error", "error_description": "AADSTS{code}: {text}\r\nTrace ID...",
   * "error_codes": [code], ...}.
   */
  static void error(final HttpExchange exchange, final int status, final String error, final int code, final String text)
      throws IOException {
    final String traceId = UUID.randomUUID().toString();
    final String correlationId = UUID.randomUUID().toString();
    final String timestamp = Instant.now().toString();
    Http.sendJson(exchange, status, Http.map(
        "error", error,
        "error_description", "AADSTS" + code + ": " + text + "\r\nTrace ID: " + traceId + "\r\nCorrelation ID: "
            + correlationId + "\r\nTimestamp: " + timestamp,
        "error_codes", Collections.singletonList(code),
        "timestamp", timestamp,
        "trace_id", traceId,
        "correlation_id", correlationId,
        "error_uri", "https://login.microsoftonline.com/error?code=" + code));
  }

  static String appNotFound(final String clientId, final String tenant) {
    return "Application with identifier '" + clientId + "' was not found in the directory '" + tenant + "'. This can "
        + "happen if the application has not been installed by the administrator of the tenant or consented to by any "
        + "user in the tenant. You may have sent your authentication request to the wrong tenant.";
  }

  /**
   * @return the host name of a URL such as "https://contoso.sharepoint.com", or null when it has none
   */
  static String host(final String url) {
    try {
      return new URI(url).getHost();
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] thumbprint(final X509Certificate certificate) {
    try {
      return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
    } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(final byte[] bytes) {
    final StringBuilder hex = new StringBuilder();
    for (final byte b : bytes) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
}
