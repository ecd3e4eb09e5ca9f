// Stand-in: the platform's part of the OAuth 2.0 authorization code flow, done as a signed-in user would.
package stubs.host;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Asks the authorization URL for a code (the sign-in stand-in answers at once with a redirect to
 * the platform's callback, which is not fetched), then exchanges the code at the token URL with
 * the client id and secret.
 */
final class OAuthFlow {

  /**
   * The platform's callback; the code arrives in the redirect to it.
   */
  static final String REDIRECT_URI = "https://talsatra.test/oauth/callback";

  private static final ObjectMapper JSON = new ObjectMapper();

  private OAuthFlow() {
  }

  /**
   * @return the access token
   * @throws Failure when a step is refused; its details say which and how
   */
  static String accessToken(final OAuthConfigurationData data) throws Failure, IOException {
    final String state = UUID.randomUUID().toString();
    final StringBuilder authorization = new StringBuilder(data.getAuthUrl())
        .append(data.getAuthUrl().contains("?") ? '&' : '?')
        .append("response_type=code")
        .append("&client_id=").append(encode(data.getClientId()))
        .append("&redirect_uri=").append(encode(REDIRECT_URI))
        .append("&state=").append(encode(state));
    if (data.getScope() != null) {
      authorization.append("&scope=").append(encode(data.getScope()));
    }
    final HttpURLConnection authorize = (HttpURLConnection) new URL(authorization.toString()).openConnection();
    authorize.setInstanceFollowRedirects(false);
    final int authorizeStatus = authorize.getResponseCode();
    final String location = authorize.getHeaderField("Location");
    if (authorizeStatus / 100 != 3 || location == null) {
      throw new Failure("authorization", authorizeStatus, body(authorize));
    }
    final Map<String, String> callback = parameters(URI.create(location).getRawQuery());
    if (callback.get("code") == null || !state.equals(callback.get("state"))) {
      throw new Failure("authorization", authorizeStatus, callback);
    }

    final String form = "grant_type=authorization_code&code=" + encode(callback.get("code"))
        + "&redirect_uri=" + encode(REDIRECT_URI)
        + "&client_id=" + encode(data.getClientId())
        + "&client_secret=" + encode(data.getClientSecret());
    final HttpURLConnection token = (HttpURLConnection) new URL(data.getTokenUrl()).openConnection();
    token.setRequestMethod("POST");
    token.setDoOutput(true);
    token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = token.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    final int tokenStatus = token.getResponseCode();
    final Object answer = body(token);
    if (tokenStatus != 200 || !(answer instanceof JsonNode) || !((JsonNode) answer).path("access_token").isTextual()) {
      throw new Failure("token", tokenStatus, answer);
    }
    return ((JsonNode) answer).path("access_token").asText();
  }

  /**
   * @return the body as JSON when it parses, else as text
   */
  private static Object body(final HttpURLConnection connection) throws IOException {
    final InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (in == null) {
      return null;
    }
    final String text;
    try (InputStream body = in) {
      text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
    }
    try {
      return JSON.readTree(text);
    } catch (IOException e) {
      return text;
    }
  }

  private static Map<String, String> parameters(final String query) {
    final Map<String, String> parameters = new LinkedHashMap<>();
    if (query != null) {
      for (final String pair : query.split("&")) {
        final int equals = pair.indexOf('=');
        if (equals > 0) {
          parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return parameters;
  }

  private static String encode(final String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }

  /**
   * A refused step of the flow: which, the HTTP status, and the answer.
   */
  static final class Failure extends Exception {

    private final Map<String, Object> details = new LinkedHashMap<>();

    Failure(final String step, final int status, final Object answer) {
      super(step + " refused with status " + status);
      details.put("step", "oauth " + step);
      details.put("status", status);
      details.put("answer", answer instanceof JsonNode ? JSON.convertValue(answer, Object.class) : answer);
    }

    Map<String, Object> getDetails() {
      return details;
    }
  }
}
