/*
 * Outcome of a validation: the missing field names, and whether there are none. Validity is
 * derived once, when build is called.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.validations;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ValidationResult {

	private final List<String> missingFields;
	private final boolean isValid;

	public List<String> getMissingFields() {
		return missingFields;
	}

	public boolean isValid() {
		return isValid;
	}

	public static Builder builder() {
		return new Builder();
	}

	private ValidationResult(List<String> missingFields, boolean isValid) {
		this.missingFields = missingFields;
		this.isValid = isValid;
	}

	public static final class Builder {
		/**
		 * Keeps insertion order and duplicates; adding the same field twice lists it twice.
		 */
		private List<String> missingFields = Lists.newArrayList();

		/**
		 * Calling it with no arguments adds nothing.
		 */
		public Builder missingField(String... missingFields) {
			Collections.addAll(this.missingFields, missingFields);
			return this;
		}

		public ValidationResult build() {
			// Valid exactly when no missing field was recorded, e.g. one call with "apiKey" gives
			// ["apiKey"] and false.
			return new ValidationResult(missingFields, missingFields.isEmpty());
		}
	}
}
