package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This class represents a {@link Choice} contains configuration values for a {@link PropertyDescriptor}.
 * A {@link PropertyDescriptor} represents a field that can be configured by a user in Designer.
 */
public final class Choice {

  /**
   * The data label for {@link #name}.
   */
  @SuppressWarnings("hiding")
  public static final String NAME = "name";

  /**
   * The data label for {@link #value}.
   */
  @SuppressWarnings("hiding")
  public static final String VALUE = "value";

  private String name;

  private Object value;

  private Choice() {
  }

  private Choice(final ChoiceBuilder builder) {
    this.name = builder.name;
    this.value = builder.value;
  }

  /**
   * Returns the name of the {@link Choice}, shown as its display label.
   *
   * @return the name of the {@link Choice}
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the value of the {@link Choice}.
   *
   * @return the value of the {@link Choice}
   */
  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final Choice choice = (Choice) o;
    // Two choices are equal only when both name and value match. Null fields compare equal to
    // null.
    return Objects.equals(name, choice.name)
        && Objects.equals(value, choice.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  /**
   * Builds a list of immutable {@code Choice} objects from a list of {@code Map} choices.
   *
   * @param choicesMaps A {@code List<Map>} with choices to transform into atomic {@code Choice} objects.
   * @return A {@code List<Choice>} corresponding to the one obtained from an input {@code List<Map>}.
   */
  public static List<Choice> listOfChoices(final List<Map> choicesMaps) {
    // A null list gives null, not an empty list. Any entry that fails the choice checks makes the
    // whole call throw.
    final List<Choice> choices = choicesMaps == null
        ? null
        : choicesMaps.stream()
            .map(Choice::choice)
            .collect(Collectors.toList());

    return choices;
  }

  public static ChoiceBuilder builder() {
    return new ChoiceBuilder();
  }

  private static Choice choice(final Map choiceMap) {
    // Only the "name" and "value" entries are read, and other keys are ignored.
    final Object value = choiceMap.get(VALUE);

    ChoiceBuilder choiceBuilder = builder()
        .name((String) choiceMap.get(NAME));

    // A value that is not a String throws ClassCastException, so a numeric value cannot be
    // converted here.
    choiceBuilder = choiceBuilder.value((String) value);

    return choiceBuilder.build();
  }

  /**
   * This class is used to create a new {@link Choice}.
   */
  public static class ChoiceBuilder {

    private String name;

    private String value;

    public ChoiceBuilder() {
    }

    /**
     * Sets the name of the {@link Choice}, shown as its display label.
     *
     * @param name the name of the {@link ChoiceBuilder}
     * @return this {@link ChoiceBuilder} to support chained modification.
     */
    public ChoiceBuilder name(final String name) {
      this.name = name;
      return this;
    }

    /**
     * Sets the value of the {@link Choice}.
     *
     * @param value the value of the {@link ChoiceBuilder}
     * @return this {@link ChoiceBuilder} to support chained modification.
     */
    public ChoiceBuilder value(final String value) {
      this.value = value;
      return this;
    }

    public Choice build() {
      checkValidState();

      return new Choice(this);
    }

    private void checkValidState() {
      // The value is checked before the name, so a choice missing both reports the value.
      if (value == null || value.isEmpty()) {
        throw new IllegalStateException("Choices must have a value");
      }
      if (name == null || name.isEmpty()) {
        throw new IllegalStateException("Choices must have a display name");
      }
    }
  }
}
