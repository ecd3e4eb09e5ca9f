/*
 * Immutable description of one workflow input: its name, description, type, initial value and
 * whether it is required or multiple. Only getters are public, so the fields are fixed once an
 * instance is built.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

import com.google.common.annotations.VisibleForTesting;

/**
 * A parameter for calling a workflow.
 */
public final class WorkflowParameter {
    private String name;
    private String description;
    private VariableType variableType;
    private String initialValue;
    private boolean required;
    private boolean multiple;

    /**
     * Leaves every field at its Java default, meaning nulls and false.
     */
    private WorkflowParameter() {  }

    /**
     * Wraps the primitive type in a VariableType; multiple is not set here, so it stays false.
     */
    @VisibleForTesting
    public WorkflowParameter(String name, String description, PrimitiveVariableType primitiveType, String initialValue, boolean isRequired) {
        this.name = name;
        this.description = description;
        this.variableType = new VariableType(primitiveType);
        this.initialValue = initialValue;
        this.required = isRequired;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public VariableType getVariableType() {
        return variableType;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isMultiple() {
        return multiple;
    }
}
