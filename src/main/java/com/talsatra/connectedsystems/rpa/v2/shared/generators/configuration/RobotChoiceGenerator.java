/*
 * Turns the robot-list response into dropdown choices, one per robot, each named by the robot's
 * name and storing its id. A failed response gives an empty list and sets hasError.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.model.Robot;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RobotChoiceGenerator implements ChoiceGenerator {

    private final Supplier<IntegrationResponse> responseSupplier;
    private boolean hasError;

    /**
     * Creates a robot choice generator
     *
     * @param responseSupplier the supplier of the integration response containing the data being used by this generator
     */
    public RobotChoiceGenerator(Supplier<IntegrationResponse> responseSupplier) {
        this.responseSupplier = responseSupplier;
        this.hasError = false;
    }

    @Override
    public List<Choice> generate() {
        // The list starts empty, so a failed response returns an empty, modifiable list rather
        // than null.
        List<Choice> robotChoices = Lists.newArrayList();

        IntegrationResponse robotResponse = responseSupplier.get();
        if (robotResponse.isSuccess()) {
            Map<String, Object> result = robotResponse.getResult();

            List<Robot> robots = (List<Robot>) result.get("Result");

            // sorted() uses Robot's natural ordering, so Robot must be Comparable or sorting fails
            // at run time.
            robotChoices = robots.stream()
                    .sorted()
                    .map(r -> Choice.builder().name(r.getName()).value(r.getId()).build())
                    .collect(Collectors.toList());
        } else {
            // Only a failure sets this flag; an empty robot list on success still returns an empty
            // list with hasError false.
            this.hasError = true;
        }

        return robotChoices;
    }

    @Override
    public boolean hasError() {
        return hasError;
    }
}
