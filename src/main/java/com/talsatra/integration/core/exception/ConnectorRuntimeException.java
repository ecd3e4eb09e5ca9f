package com.talsatra.integration.core.exception;

import org.apache.log4j.Logger;

/**
 * Unchecked failure of a connector call: a title for the user, the message, and when known the
 * external system key and the function it came from. The functions turn it into the error part of
 * their response, or throw it on from a writer.
 */
public class ConnectorRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String title;
  private final String externalSystemKey;
  private final String functionName;

  public ConnectorRuntimeException(final String title, final String message) {
    this(title, message, null, null, null);
  }

  public ConnectorRuntimeException(final String title, final Throwable cause) {
    this(title, messageOf(cause), null, null, cause);
  }

  public ConnectorRuntimeException(final String title, final String message, final Throwable cause) {
    this(title, message, null, null, cause);
  }

  /**
   * @param description what was wrong with the call, which becomes the message
   */
  public ConnectorRuntimeException(final String title, final String externalSystemKey, final String functionName,
      final String description) {
    this(title, description, externalSystemKey, functionName, null);
  }

  /**
   * The message is the cause's message.
   */
  public ConnectorRuntimeException(final String title, final String externalSystemKey, final String functionName,
      final Exception cause) {
    this(title, messageOf(cause), externalSystemKey, functionName, cause);
  }

  private ConnectorRuntimeException(final String title, final String message, final String externalSystemKey,
      final String functionName, final Throwable cause) {
    super(message, cause);
    this.title = title;
    this.externalSystemKey = externalSystemKey;
    this.functionName = functionName;
  }

  private static String messageOf(final Throwable cause) {
    return cause == null || cause.getMessage() == null ? String.valueOf(cause) : cause.getMessage();
  }

  public String getTitle() {
    return title;
  }

  /**
   * Logs the title, message, system key and function as an error, with the cause's stack trace.
   */
  public void log(final Logger logger) {
    logger.error(String.format("[%s] %s [external system key=%s, function=%s]", title, getMessage(),
        externalSystemKey, functionName), getCause());
  }

  public void logAndThrow(final Logger logger) {
    log(logger);
    throw this;
  }

  /**
   * Wraps the exception with the system key and function, logs it and throws it.
   */
  public static void logAndThrow(final Logger logger, final String title, final String externalSystemKey,
      final String functionName, final Exception cause) {
    new ConnectorRuntimeException(title, externalSystemKey, functionName, cause).logAndThrow(logger);
  }
}
