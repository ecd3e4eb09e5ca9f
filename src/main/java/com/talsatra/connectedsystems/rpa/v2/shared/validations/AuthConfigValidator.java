/*
 * Checks that the API key is present. A null or empty key is reported as the missing API key
 * field; any other string passes.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.validations;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Validator;
import com.talsatra.connectedsystems.rpa.v2.templates.TalsatraRPAConnectedSystem;
import com.google.common.base.Strings;

public class AuthConfigValidator implements Validator<String> {

	@Override
	public ValidationResult isValid(String apiKey) {
		ValidationResult.Builder builder = ValidationResult.builder();
		if (Strings.isNullOrEmpty(apiKey)) {
			builder.missingField(TalsatraRPAConnectedSystem.API_KEY_KEY);
		}
		return builder.build();
	}
}
