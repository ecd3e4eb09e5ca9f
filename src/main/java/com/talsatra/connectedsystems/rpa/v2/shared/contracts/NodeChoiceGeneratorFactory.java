/*
 * Lambda-friendly factory that builds a ChoiceGenerator from a localizer and a Supplier of an
 * integration response; the Supplier defers obtaining that response until its get method is
 * called.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.util.function.Supplier;

@FunctionalInterface
public interface NodeChoiceGeneratorFactory {

    ChoiceGenerator apply(Supplier<IntegrationResponse> robotsResponse, TalsatraRPALocalizer localizer);
}
