/*
 * Produces a list of choices; hasError reports false unless an implementation overrides it.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;

import java.util.List;

public interface ChoiceGenerator {

    List<Choice> generate();

    default boolean hasError() {
        return false;
    }

}
