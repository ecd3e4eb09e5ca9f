/*
 * Resolves user-facing text for the RPA templates from a resource bundle named after this package
 * plus ".resources". Each getter formats an id into a fixed key pattern and looks it up with the
 * inherited getText; for example getIntLabel("retrieveResult.executionId") reads
 * "integration.retrieveResult.executionId.label". Instances come only from createInstance, which
 * fits a Function<Locale, ...> method reference.
 */
package com.talsatra.connectedsystems.rpa.v2.shared;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public class TalsatraRPALocalizer extends Localizer {

    private static final String TEXT_BUNDLE = TalsatraRPALocalizer.class.getPackage().getName() + ".resources";

    private TalsatraRPALocalizer(Locale targetLocale) {
        super(targetLocale, TEXT_BUNDLE);
    }

    public static TalsatraRPALocalizer createInstance(Locale targetLocale) {
        return new TalsatraRPALocalizer(targetLocale);
    }

    public String getIntLabel(String id) {
        return localizeWithId("integration.%s.label", id);
    }

    /**
     * Fills both the id and the choice into one key: id "mode" with choice "fast" gives
     * "integration.mode.choice.fast.label".
     */
    public String getIntChoiceLabel(String id, String choice) {
        return getText(String.format("integration.%s.choice.%s.label", id, choice));
    }

    public String getIntDescription(String id) {
        return localizeWithId("integration.%s.description", id);
    }

    public String getIntInstructions(String id) {
        return localizeWithId("integration.%s.instructions", id);
    }

    public String getIntPlaceholder(String id) {
        return localizeWithId("integration.%s.placeholder", id);
    }

    public String getIntValidationError(String id) {
        return localizeWithId("integration.%s.validation", id);
    }

    /**
     * The argument is a status, not an integration id; the key always sits under
     * integration.executeRobot.node.status.
     */
    public String getIntNodeStatus(String id) {
        return localizeWithId("integration.executeRobot.node.status.%s", id);
    }

    public String getCsLabel(String id) {
        return localizeWithId("connectedsystem.%s.label", id);
    }

    public String getCsDescription(String id) {
        return localizeWithId("connectedsystem.%s.description", id);
    }

    public String getCsInstructions(String id) {
        return localizeWithId("connectedsystem.%s.instructions", id);
    }

    public String getCsValidationError(String id) {
        return localizeWithId("connectedsystem.%s.validation", id);
    }

    /**
     * String.format replaces the single %s; an id containing % is inserted literally, because it
     * is an argument and not part of the format.
     */
    private String localizeWithId(String template, String id) {
        return getText(String.format(template, id));
    }
}
