package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents a text field that can be edited in Designer. With choices it is shown as
 * a dropdown.
 */
public final class TextPropertyDescriptor extends PropertyDescriptor<TextPropertyDescriptor.TextPropertyDescriptorBuilder> {

  private static final String CHOICES = "choices";
  private static final String TRANSIENT_CHOICES = "transientChoices";

  private TextPropertyDescriptor(final TextPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static TextPropertyDescriptorBuilder builder() {
    return new TextPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new TextPropertyDescriptorBuilder();
  }

  /**
   * @return the dropdown's choices, or null for a plain text field
   */
  @SuppressWarnings("unchecked")
  public List<Choice> getChoices() {
    return (List<Choice>) data.get(CHOICES);
  }

  public static class TextPropertyDescriptorBuilder extends PropertyDescriptorBuilder<TextPropertyDescriptorBuilder> {

    public TextPropertyDescriptorBuilder() {
      super.type(SystemType.STRING);
    }

    public TextPropertyDescriptorBuilder choices(final Choice... choices) {
      data.put(CHOICES, Arrays.asList(choices));
      return this;
    }

    /**
     * @param transientChoices true when the choices are made anew on each refresh, so Designer
     *     does not store them
     * @return this builder
     */
    public TextPropertyDescriptorBuilder transientChoices(final boolean transientChoices) {
      data.put(TRANSIENT_CHOICES, transientChoices);
      return this;
    }

    @Override
    public TextPropertyDescriptor build() {
      return new TextPropertyDescriptor(this);
    }
  }
}
