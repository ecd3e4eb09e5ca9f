package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * This class represents the full configuration of a connected system or integration.
 * This should be created using the {@link ConfigurationDescriptorBuilder#withState} and
 * {@link ConfigurationDescriptorBuilder#withType} methods at a minimum.
 * Other methods such as {@link ConfigurationDescriptorBuilder#withConnectedSystemTemplateKey(String)} can
 * be used if other behavior is required.
 */
public final class ConfigurationDescriptor {

  /**
   * The data label for {@link #state}.
   */
  @SuppressWarnings("hiding")
  public static final String STATE_KEY = "state";

  /**
   * The data label for {@link #types}.
   */
  @SuppressWarnings("hiding")
  public static final String TYPES_KEY = "types";

  /**
   * The data label for {@link #connectedSystemTemplateKey}.
   */
  @SuppressWarnings("hiding")
  public static final String CONNECTED_SYSTEM_TEMPLATE_KEY = "connectedSystemTemplateKey";

  /**
   * The key used to access the {@link #state}'s root key.
   */
  @SuppressWarnings("hiding")
  public static final String ROOT_KEY = "root";

  private Map<String, PropertyState> state;

  private Map<String, LocalTypeDescriptor> types;

  private String connectedSystemTemplateKey;

  private ConfigurationDescriptor() {
  }

  private ConfigurationDescriptor(final ConfigurationDescriptorBuilder builder) {
    // These are read-only views of the builder's maps, not copies, so reusing the builder after
    // build also changes this descriptor.
    this.state = Collections.unmodifiableMap(builder.state);
    this.types = Collections.unmodifiableMap(builder.types);
    this.connectedSystemTemplateKey = builder.connectedSystemTemplateKey;
  }

  /**
   * Returns an immutable {@link Map} of all the nested {@link PropertyState}'s.
   * A {@link PropertyState} represents a configured field value. The root state is stored under "root".
   *
   * @return the current state of this descriptor
   */
  public Map<String, PropertyState> getState() {
    return state;
  }

  /**
   * Returns the current root state of this descriptor.
   * This is the top {@link PropertyState} object that contains all nested {@link PropertyState}s,
   * and is equivalent to getState().get(ROOT_KEY).
   *
   * @return the current root state of this descriptor
   */
  public PropertyState getRootState() {
    // This is null when the builder never received withState.
    return getState().get(ROOT_KEY);
  }

  /**
   * Returns an immutable Map of all the known {@link LocalTypeDescriptor}s.
   * A type should be created for every custom type being referenced from a property.
   *
   * @return the current types of this descriptor
   */
  public Map<String, LocalTypeDescriptor> getTypes() {
    return types;
  }

  /**
   * If the current descriptor represents the full configuration of an integration, this value points
   * to the connected system configuration associated with the integration.
   *
   * @return the current connected system template key of this descriptor
   */
  public String getConnectedSystemTemplateKey() {
    return connectedSystemTemplateKey;
  }

  public ConfigurationDescriptorBuilder toBuilder() {
    return new ConfigurationDescriptorBuilder(this);
  }

  public static ConfigurationDescriptorBuilder builder() {
    return new ConfigurationDescriptorBuilder();
  }

  /**
   * This class is used to create a new {@link ConfigurationDescriptor}. This should be created
   * using the {@link ConfigurationDescriptorBuilder#withState} and
   * {@link ConfigurationDescriptorBuilder#withType} methods at a minimum.
   */
  public static final class ConfigurationDescriptorBuilder {

    /**
     * The key of the connected system template this configuration belongs to. Empty by default.
     */
    public String connectedSystemTemplateKey;

    private Map<String, LocalTypeDescriptor> types;

    private Map<String, PropertyState> state;

    /**
     * The empty key means no connected system is linked.
     */
    private ConfigurationDescriptorBuilder() {
      this.types = new HashMap<>();
      this.state = new HashMap<>();
      connectedSystemTemplateKey = "";
    }

    private ConfigurationDescriptorBuilder(final ConfigurationDescriptor configurationDescriptor) {
      // The maps are copied into new HashMaps, so edits through this builder never reach the
      // source descriptor.
      this.types = new HashMap<>(configurationDescriptor.types);
      this.state = new HashMap<>(configurationDescriptor.state);
      this.connectedSystemTemplateKey = configurationDescriptor.connectedSystemTemplateKey;
    }

    /**
     * This method allows for the addition of {@link LocalTypeDescriptor}s to the configuration.
     * LocalTypeDescriptors should be added for any complex types being referenced by properties.
     *
     * @param type a {@link LocalTypeDescriptor} to be added to the configuration
     * @return this {@link ConfigurationDescriptorBuilder} to support chained modification.
     */
    public ConfigurationDescriptorBuilder withType(final LocalTypeDescriptor type) {
      // Types are keyed by name, so a type with an existing name replaces the earlier one. A null
      // type throws.
      this.types.put(type.getName(), type);
      return this;
    }

    /**
     * This method allows for the addition of {@link LocalTypeDescriptor}s to the configuration.
     * LocalTypeDescriptors should be added for any complex types being referenced by properties.
     *
     * @param types a {@link LocalTypeDescriptor}s to be added to the configuration
     * @return this {@link ConfigurationDescriptorBuilder} to support chained modification.
     */
    public ConfigurationDescriptorBuilder withTypes(final LocalTypeDescriptor... types) {
      return withTypes(Arrays.stream(types));
    }

    /**
     * This method allows for the addition of {@link LocalTypeDescriptor}s to the configuration.
     * LocalTypeDescriptors should be added for any complex types being referenced by properties.
     *
     * @param types a {@link LocalTypeDescriptor}s to be added to the configuration
     * @return this {@link ConfigurationDescriptorBuilder} to support chained modification.
     */
    public ConfigurationDescriptorBuilder withTypes(final Collection<LocalTypeDescriptor> types) {
      return withTypes(types.stream());
    }

    /**
     * This method allows for the addition of {@link LocalTypeDescriptor}s to the configuration.
     * LocalTypeDescriptors should be added for any complex types being referenced by properties.
     *
     * @param types a {@link LocalTypeDescriptor}s to be added to the configuration
     * @return this {@link ConfigurationDescriptorBuilder} to support chained modification.
     */
    public ConfigurationDescriptorBuilder withTypes(final Stream<LocalTypeDescriptor> types) {
      // Types are added in stream order, so with duplicate names the last one wins.
      types.forEach(this::withType);
      return this;
    }

    /**
     * This method allows for the configuration of the current root state of this descriptor.
     * This is the top {@link PropertyState} object that contains all nested {@link PropertyState}s.
     *
     * @param state a {@link PropertyState} to be added to the configuration
     * @return this {@link ConfigurationDescriptorBuilder} to support chained modification.
     */
    public ConfigurationDescriptorBuilder withState(final PropertyState state) {
      // Only the root entry is written, so calling this again replaces the previous root state.
      this.state.put(ROOT_KEY, state);
      return this;
    }

    /**
     * This method sets the connectedSystemTemplateKey for the configuration.
     */
    public ConfigurationDescriptorBuilder withConnectedSystemTemplateKey(final String connectedSystemTemplateKey) {
      // The key is stored as given, and null replaces the empty default.
      this.connectedSystemTemplateKey = connectedSystemTemplateKey;
      return this;
    }

    /**
     * Finalizes the modifications required for the configuration that this builder constructs.
     *
     * @return a new {@link ConfigurationDescriptor}
     */
    public ConfigurationDescriptor build() {
      return new ConfigurationDescriptor(this);
    }
  }
}
