// Stand-in: the authorization codes that the sign-in stand-ins hand out on their authorization pages.
package stubs.servers;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Codes given to the redirect URI after the user signed in and consented; each is redeemed once,
 * within ten minutes, by the client it was given to.
 */
final class AuthorizationCodes {

  private static final long LIFETIME_SECONDS = 600;

  private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();

  private static final SecureRandom RANDOM = new SecureRandom();

  private AuthorizationCodes() {
  }

  static String issue(final Grant grant) {
    final byte[] bytes = new byte[18];
    RANDOM.nextBytes(bytes);
    final String code = "code-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    CODES.put(code, grant);
    return code;
  }

  /**
   * @return the grant behind the code, or null when the code is unknown, used, expired, or was
   *     given to another client or redirect URI
   */
  static Grant redeem(final String code, final String clientId, final String redirectUri) {
    final Grant grant = code == null ? null : CODES.remove(code);
    if (grant == null || Instant.now().isAfter(grant.issuedAt.plusSeconds(LIFETIME_SECONDS))
        || !grant.clientId.equals(clientId)
        || (grant.redirectUri != null && !grant.redirectUri.equals(redirectUri))) {
      return null;
    }
    return grant;
  }

  /**
   * What the user consented to: the client, where the code went, the API's host name (the
   * token's audience), the user and the scope.
   */
  static final class Grant {

    final String clientId;
    final String redirectUri;
    final String audience;
    final String subject;
    final String scope;
    final Instant issuedAt = Instant.now();

    Grant(final String clientId, final String redirectUri, final String audience, final String subject,
          final String scope) {
      this.clientId = clientId;
      this.redirectUri = redirectUri;
      this.audience = audience;
      this.subject = subject;
      this.scope = scope;
    }
  }
}
