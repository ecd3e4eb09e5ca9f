// Stand-in: the tokens that the sign-in stand-ins issue and the API stand-ins check.
package stubs.servers;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bearer tokens issued by the sign-in stand-ins, held in memory. A token is good for one
 * audience (the host name of the API it was issued for, such as "contoso.sharepoint.com") until
 * it expires.
 */
public final class Tokens {

  /**
   * One hour, the lifetime of an access token unless given otherwise.
   */
  public static final long DEFAULT_LIFETIME_SECONDS = 3600;

  private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();

  private static final SecureRandom RANDOM = new SecureRandom();

  private Tokens() {
  }

  /**
   * @param audience the host name of the API the token is for
   * @param subject the user or application the token stands for
   * @return a new random token, good for one hour
   */
  public static String issue(final String audience, final String subject) {
    return issue(audience, subject, DEFAULT_LIFETIME_SECONDS);
  }

  public static String issue(final String audience, final String subject, final long lifetimeSeconds) {
    final byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    TOKENS.put(token, new Token(audience, subject, Instant.now().plusSeconds(lifetimeSeconds)));
    return token;
  }

  /**
   * @return the subject of the token, or null when the token is unknown, for another audience or
   *     expired
   */
  public static String subject(final String audience, final String token) {
    final Token found = find(token);
    if (found == null || found.isExpired() || !found.getAudience().equalsIgnoreCase(audience)) {
      return null;
    }
    return found.getSubject();
  }

  /**
   * @return the token's record, expired or not, or null when it was never issued; lets an API
   *     stand-in answer an expired token otherwise than an unknown one
   */
  public static Token find(final String token) {
    return token == null ? null : TOKENS.get(token);
  }

  /**
   * Makes the token expire now, as if its lifetime had passed.
   */
  public static void expire(final String token) {
    TOKENS.computeIfPresent(token, (key, found) -> new Token(found.audience, found.subject, Instant.now().minusSeconds(1)));
  }

  /**
   * What a token was issued for.
   */
  public static final class Token {

    private final String audience;
    private final String subject;
    private final Instant expiresAt;

    private Token(final String audience, final String subject, final Instant expiresAt) {
      this.audience = audience;
      this.subject = subject;
      this.expiresAt = expiresAt;
    }

    public String getAudience() {
      return audience;
    }

    public String getSubject() {
      return subject;
    }

    public boolean isExpired() {
      return !Instant.now().isBefore(expiresAt);
    }
  }
}
