package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * This class represents a Boolean field that can be edited in Designer.
 */
public final class BooleanPropertyDescriptor extends PropertyDescriptor<BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder> {
  public static final String DISPLAY_MODE = "displayMode";

  public BooleanPropertyDescriptor(final BooleanPropertyDescriptorBuilder builder) {
    super(builder);
  }

  /**
   * An Enum that represents the different possible display modes for boolean inputs.
   * Default value is {@code BooleanDisplayMode.CHECKBOX}.
   */
  public BooleanDisplayMode getDisplayMode() {
    // String.valueOf turns a stored null into "null", which valueOf rejects with
    // IllegalArgumentException.
    return BooleanDisplayMode.valueOf(String.valueOf(data.get(DISPLAY_MODE)));
  }

  public static BooleanPropertyDescriptorBuilder builder() {
    return new BooleanPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new BooleanPropertyDescriptorBuilder();
  }

  public static class BooleanPropertyDescriptorBuilder extends PropertyDescriptorBuilder<BooleanPropertyDescriptorBuilder> {

    public BooleanPropertyDescriptorBuilder() {
      super.type(SystemType.BOOLEAN);
      // Checkbox is the mode used when displayMode is never called.
      data.put(DISPLAY_MODE, BooleanDisplayMode.CHECKBOX);
    }

    /**
     * This setter allows of configuring the display mode for the boolean input (see <i>BooleanDisplayMode</i> Javadoc for details)
     * @param displayMode A {@link BooleanDisplayMode} to be used when displaying the boolean input.
     * @return A {@link BooleanPropertyDescriptorBuilder} to support chained modification.
     */
    public BooleanPropertyDescriptorBuilder displayMode(final BooleanDisplayMode displayMode) {
      // A null mode is stored as given and later makes getDisplayMode throw.
      data.put(DISPLAY_MODE, displayMode);
      return this;
    }

    @Override
    public BooleanPropertyDescriptor build() {
      return new BooleanPropertyDescriptor(this);
    }
  }
}
