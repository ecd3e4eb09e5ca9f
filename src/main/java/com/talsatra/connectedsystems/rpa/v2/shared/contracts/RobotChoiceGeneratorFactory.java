/*
 * Lambda-friendly factory that builds a ChoiceGenerator from a Supplier of the robots integration
 * response.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.util.function.Supplier;

@FunctionalInterface
public interface RobotChoiceGeneratorFactory {

    public ChoiceGenerator apply(Supplier<IntegrationResponse> robotsSupplier);
}
