/*
 * Lists every ExecutionPriority constant as a dropdown choice, in declaration order, without
 * reading any integration response.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.constants.ExecutionPriority;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PriorityChoiceGenerator implements ChoiceGenerator {
    private static final String PRIORITY_I18N_KEY = "executeRobot.priority";

    protected TalsatraRPALocalizer localizer;

    public PriorityChoiceGenerator(TalsatraRPALocalizer localizer) {
        this.localizer = localizer;
    }

    @Override
    public List<Choice> generate() {
        // values() returns the constants in declaration order, and that order becomes the dropdown
        // order.
        return Arrays.stream(ExecutionPriority.values())
                .map(this::buildChoice)
                .collect(Collectors.toList());
    }

    /**
     * The constant's name is both the stored value and the sub-key for its label: a constant P is
     * stored as "P" and labelled by getIntChoiceLabel("executeRobot.priority", "P").
     */
    private Choice buildChoice(ExecutionPriority p) {
        return Choice.builder()
                .name(localizer.getIntChoiceLabel(PRIORITY_I18N_KEY, p.name()))
                .value(p.name())
                .build();
    }
}
