/*
 * Checks a configuration of type T and reports the outcome as a ValidationResult.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.connectedsystems.rpa.v2.shared.validations.ValidationResult;

public interface Validator<T> {

    ValidationResult isValid(T config);
}
