package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The configured value of a property, with its type and the errors shown on it. The value of a
 * local type is a {@code Map<String, PropertyState>} keyed by property key, and the value of a
 * list is a {@code List<PropertyState>}; the root state holds the whole configuration. States are
 * changed in place, so a change made through a descriptor's root state stays in that descriptor.
 */
public final class PropertyState {

  private final TypeReference type;

  private Object value;

  private List<String> errors = new ArrayList<>();

  public PropertyState(final TypeReference type, final Object value) {
    this.type = type;
    this.value = value;
  }

  public TypeReference getType() {
    return type;
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue() {
    return (T) value;
  }

  public List<String> getErrors() {
    return errors;
  }

  /**
   * Replaces the errors on this state; null or an empty list leaves it without errors.
   *
   * @param errors the new errors
   */
  public void setErrors(final List<String> errors) {
    this.errors = errors == null ? new ArrayList<>() : new ArrayList<>(errors);
  }

  /**
   * Removes the errors from this state and from every state nested in it.
   */
  public void clearErrors() {
    errors = new ArrayList<>();
    for (final PropertyState child : children()) {
      child.clearErrors();
    }
  }

  /**
   * Walks the path from this state: a key into a local type's value, an Integer index into a
   * list's.
   *
   * @param path the path; an empty path gives this state
   * @return the state at the path, or null when a step is missing
   */
  public PropertyState getPropertyStateAtPath(final PropertyPath path) {
    PropertyState state = this;
    for (final Object step : path) {
      if (state == null) {
        return null;
      }
      state = state.child(step);
    }
    return state;
  }

  /**
   * @return the value at the path, or null when a step is missing
   */
  public <T> T getValueAtPath(final PropertyPath path) {
    final PropertyState state = getPropertyStateAtPath(path);
    return state == null ? null : state.getValue();
  }

  /**
   * Sets the value of the state at the path; the path must exist.
   */
  public void setValueAtPath(final PropertyPath path, final Object value) {
    final PropertyState state = getPropertyStateAtPath(path);
    if (state == null) {
      throw new IllegalArgumentException("No property at " + path);
    }
    state.value = value;
  }

  /**
   * Sets the errors of the state at the path. A path that does not exist is ignored, since the
   * form may not show that property.
   */
  public void setErrorsAtPath(final PropertyPath path, final List<String> errors) {
    final PropertyState state = getPropertyStateAtPath(path);
    if (state != null) {
      state.setErrors(errors);
    }
  }

  private PropertyState child(final Object step) {
    if (value instanceof Map) {
      return (PropertyState) ((Map<?, ?>) value).get(String.valueOf(step));
    }
    if (value instanceof List && step instanceof Integer) {
      final List<?> items = (List<?>) value;
      final int index = (Integer) step;
      return index >= 0 && index < items.size() ? (PropertyState) items.get(index) : null;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private Collection<PropertyState> children() {
    if (value instanceof Map) {
      return ((Map<String, PropertyState>) value).values();
    }
    if (value instanceof List) {
      return (List<PropertyState>) value;
    }
    return new ArrayList<>();
  }

  @Override
  public String toString() {
    return type + "=" + value + (errors.isEmpty() ? "" : " errors " + errors);
  }
}
