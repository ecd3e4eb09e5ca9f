package com.talsatra.connectedsystems.rpa.v2.shared.constants;

/**
 * Localize constants for various i18n namespaces.
 *
 * The convenience templates allow developers to construct a full Localize key by formatting the namespace with
 * their integration/connected system constants.  For example, developers can invoke {@link String#format(String, Object...)} with
 * formatting specifiers and a template.  Taking the label template, you invoke format like so,
 * <blockquote><pre>
 *     String.format(Localizing.INT_LABEL_TEMPLATE, "template");
 * </pre></blockquote>
 * This would construct the key {@code integration.template.label}.
 */
public final class Localizing {

    /**
     * Ends with a dot so suffixes append directly; the single %s takes the integration name.
     */
    private static final String INT = "integration.%s.";

    private static final String CS = "connectedsystem.%s.";

    private static final String LABEL = "label";

    /**
     * Carries its own %s, so templates built from it take two arguments, name then choice: ("a",
     * "b") gives "integration.a.choice.b.label".
     */
    private static final String CHOICE_LABEL = "choice.%s.label";

    private static final String DESCRIPTION = "description";

    private static final String INSTRUCTIONS = "instructions";

    private static final String PLACEHOLDER = "placeholder";

    private static final String VALIDATION = "validation";

    public static final String INT_LABEL_TEMPLATE = INT + LABEL;

    public static final String INT_CHOICE_LABEL_TEMPLATE = INT + CHOICE_LABEL;

    public static final String INT_DESCRIPTION_TEMPLATE = INT + DESCRIPTION;

    public static final String INT_INSTRUCTIONS_TEMPLATE = INT + INSTRUCTIONS;

    public static final String INT_PLACEHOLDER_TEMPLATE = INT + PLACEHOLDER;

    public static final String INT_VALIDATION_TEMPLATE = INT + VALIDATION;

    public static final String CS_LABEL_TEMPLATE = CS + LABEL;

    public static final String CS_DESCRIPTION_TEMPLATE = CS + DESCRIPTION;

    public static final String CS_INSTRUCTIONS_TEMPLATE = CS + INSTRUCTIONS;

    public static final String CS_VALIDATION_TEMPLATE = CS + VALIDATION;

    /**
     * A plain key with no format specifier; use it as is, without formatting.
     */
    public static final String CS_REQUIRED_I18N_KEY = "connectedSystemRequired";

    /**
     * Takes one argument: "x" gives "integration.executeRobot.node.status.x".
     */
    public static final String INT_NODE_STATUS_TEMPLATE = "integration.executeRobot.node.status.%s";

    private Localizing() {
    }
}
