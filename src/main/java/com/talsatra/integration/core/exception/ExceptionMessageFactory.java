package com.talsatra.integration.core.exception;

/**
 * Texts of the connector errors shown to users.
 */
public final class ExceptionMessageFactory {

  private ExceptionMessageFactory() {
  }

  /**
   * The message of a failed connection, naming the external system key and whose credentials were
   * used, followed by the system's own message.
   */
  public static String generateConnectionExceptionMessage(final String externalSystemKey, final String systemMessage,
      final boolean usePerUserCredentials) {
    return String.format("Could not connect to external system [%s] with %s: %s", externalSystemKey,
        usePerUserCredentials ? "the user's own credentials" : "the credentials stored for the system", systemMessage);
  }
}
