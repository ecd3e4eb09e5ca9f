/*
 * Checks an API key: null or empty yields a result listing the missing field "apiKey", while any
 * other value, even whitespace, is valid.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.validations;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.Validator;
import com.google.common.base.Strings;

public class AuthConfigValidator implements Validator<String> {

  @Override
  public ValidationResult isValid(final String apiKey) {
    final ValidationResult.Builder builder = ValidationResult.builder();

    if (Strings.isNullOrEmpty(apiKey)) {
      builder.missingField("apiKey");
    }
    return builder.build();
  }
}
