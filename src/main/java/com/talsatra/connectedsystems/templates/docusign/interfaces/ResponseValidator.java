package com.talsatra.connectedsystems.templates.docusign.interfaces;

/**
 * Contract for validating HTTP response codes for a given request
 */
@FunctionalInterface
public interface ResponseValidator {
  /**
   * Validates the given status against an expected response code
   *
   * @param status status of a response
   * @return true if response status is valid, otherwise false
   */
  boolean isValidHttpStatus(int status);
}
