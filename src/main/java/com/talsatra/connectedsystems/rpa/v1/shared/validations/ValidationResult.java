/*
 * Outcome of a validation. The builder collects missing field names in the order given, and
 * build() marks the result valid exactly when none were added.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.validations;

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
    private List<String> missingFields = Lists.newArrayList();

    /**
     * Duplicates are kept, and a call with no arguments adds nothing.
     */
    public Builder missingField(String... missingField) {
      Collections.addAll(this.missingFields, missingField);
      return this;
    }

    public ValidationResult build() {
      // The list is handed over as is, not copied, while isValid is fixed here at build time.
      return new ValidationResult(this.missingFields, this.missingFields.isEmpty());
    }
  }
}
