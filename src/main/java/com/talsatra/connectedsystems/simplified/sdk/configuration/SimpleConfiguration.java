package com.talsatra.connectedsystems.simplified.sdk.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DomainSpecificLanguage;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Simplified wrapper around {@link ConfigurationDescriptor}
 */
public class SimpleConfiguration {

  /**
   * getProperties and getProperty always look up the root type under this name. They need a type
   * with this name in the descriptor, even when the root state's type is named otherwise.
   */
  static final String DEFAULT_ROOT_TYPE_NAME = "RootType";

  private TypePropertyFactory typePropertyFactory;
  private ExecutionContext executionContext;
  private ConfigurationDescriptor configurationDescriptor;

  /**
   * Internal constructor
   * @param configurationDescriptor instance of {@link ConfigurationDescriptor}
   * @param typePropertyFactory instance of {@link TypePropertyFactory}
   * @param executionContext instance of {@link ExecutionContext}
   */
  private SimpleConfiguration(
      ConfigurationDescriptor configurationDescriptor, TypePropertyFactory typePropertyFactory, ExecutionContext executionContext) {
    // The factory must be assigned before setProperties runs below, because setPropertiesGeneric
    // reads its types.
    this.typePropertyFactory = typePropertyFactory;
    this.executionContext = executionContext;
    if (configurationDescriptor == null) {
      // Construct an empty config if none is given
      this.configurationDescriptor = ConfigurationDescriptor.builder().build();
      // Calling this with no arguments builds a root type with no properties plus its state. A
      // config created from null therefore still has a root type and a root state.
      setProperties();
    } else {
      this.configurationDescriptor = configurationDescriptor;
    }
  }

  /**
   * Sets the properties for the configuration
   * @param properties properties for the configuration
   * @return this
   */
  public SimpleConfiguration setProperties(
      PropertyDescriptor... properties) {
    return setPropertiesGeneric(properties);
  }

  /**
   * Gets the properties for the simple configuration
   * @return list of PropertyDescriptor objects
   */
  public List<PropertyDescriptor> getProperties() {
    // If no type is registered under DEFAULT_ROOT_TYPE_NAME, the lookup yields null and this call
    // throws NullPointerException.
    return configurationDescriptor.getTypes().get(DEFAULT_ROOT_TYPE_NAME).getProperties();
  }

  /**
   * Get a property for a key
   * @param key key for property
   * @return property descriptor, null if not found
   */
  public PropertyDescriptor getProperty(String key) {
    // An absent key gives null instead of an empty Optional.
    return configurationDescriptor.getTypes().get(DEFAULT_ROOT_TYPE_NAME).getProperty(key).orElse(null);
  }

  /**
   * Gets the value of a property at a specified key
   * @param key name of the property
   * @param <T> type of the property
   * @return property value
   */
  public <T> T getValue(final String key) {
    // The key becomes a one-element path. Nested values need the PropertyPath overload.
    return getValue(new PropertyPath(key));
  }

  /**
   * Gets the value of a property at a specified property path
   * @param propertyPath path to the property
   * @param <T> type of the property
   * @return property value
   */
  public <T> T getValue(final PropertyPath propertyPath) {
    PropertyState rootState = getRootState();
    return rootState.getValueAtPath(propertyPath);
  }

  /**
   * Sets the value of a property at a specified key
   * @param key name of the property
   * @param value value of the property
   * @return this
   */
  public SimpleConfiguration setValue(final String key, Object value) {
    return setValue(new PropertyPath(key), value);
  }

  /**
   * Sets the value of a property at a specified property path
   * @param propertyPath path to the property
   * @param value value of the property
   * @return this
   */
  public SimpleConfiguration setValue(final PropertyPath propertyPath, final Object value) {
    PropertyState rootState = getRootState();
    // No new descriptor is built here. The value is written through the state object held by the
    // current descriptor.
    rootState.setValueAtPath(propertyPath, value);
    return this;
  }

  /**
   * Sets the list of errors for the property at a specified key
   * @param key name of the property
   * @param errors list of errors
   * @return this
   */
  public SimpleConfiguration setErrors(final String key, List<String> errors) {
    return setErrors(new PropertyPath(key), errors);
  }

  /**
   * Sets the list of errors for the property at a specified property path
   * @param propertyPath path to the property
   * @param errors list of errors
   * @return this
   */
  public SimpleConfiguration setErrors(final PropertyPath propertyPath, final List<String> errors) {
    PropertyState rootState = getRootState();
    rootState.setErrorsAtPath(propertyPath, errors);
    return this;
  }

  /**
   * Sets the list of errors for the whole configuration, shown above its properties
   * @param errors list of errors
   * @return this
   */
  public SimpleConfiguration setErrors(final List<String> errors) {
    getRootState().setErrors(errors);
    return this;
  }

  /**
   * Get the {@link ConfigurationDescriptor} that this simplified configuration wraps
   *
   * @return a configuration descriptor that fulfills the contract needed by Talsatra
   */
  public ConfigurationDescriptor toConfiguration() {
    return configurationDescriptor;
  }

  /**
   * Generate a new instance of simplified configuration from the configuration passed in
   *
   * @param configDescriptor configuration to wrap with simplified configuration
   * @return simple configuration that is a wrapper for a complete configuration descriptor
   */
  public static SimpleConfiguration from(final ConfigurationDescriptor configDescriptor, TypePropertyFactory typePropertyFactory, ExecutionContext executionContext) {
    // A null factory is replaced with an empty one, so no shared local types are available to
    // setProperties.
    typePropertyFactory = typePropertyFactory == null ? new TypePropertyFactory() : typePropertyFactory;
    return new SimpleConfiguration(configDescriptor, typePropertyFactory, executionContext);
  }

  /**
   * Get the root type name of the current configuration descriptor
   *
   * @return root type name
   */
  private String getRootTypeName() {
    final PropertyState rootState = getRootState();
    String rootTypeName = DEFAULT_ROOT_TYPE_NAME;
    // With no root state, the default name is used. Otherwise the existing root type name is kept,
    // so setProperties replaces that same type.
    if (rootState != null) {
      rootTypeName = rootState.getType().getUnqualifiedTypeName();
    }
    return rootTypeName;
  }

  /**
   * Helper method to set properties on the root type
   *
   * @param propertiesOrBuilders properties or builders to set on the type
   * @return this
   */
  private SimpleConfiguration setPropertiesGeneric(
      final Object[] propertiesOrBuilders) {
    return setPropertiesGeneric(getRootTypeName(), propertiesOrBuilders);
  }

  /**
   * Helper method to set properties
   *
   * @param typeName name of the type to be generated
   * @param propertiesOrBuilders properties or builders to set on the type
   * @return this
   */
  private SimpleConfiguration setPropertiesGeneric(
      final String typeName, final Object[] propertiesOrBuilders) {

    // Null entries are dropped and builders are built. Any other kind of element fails the cast in
    // filterProperties with ClassCastException.
    PropertyDescriptor[] builtProperties = filterProperties(propertiesOrBuilders);

    LocalTypeDescriptor type = DomainSpecificLanguage.type().name(typeName)
        .properties(builtProperties).build();
    // getTypes returns a copy, so adding the root type here never registers it in the shared
    // factory. A registered type with the same name as the root is overridden in this copy.
    Map<String, LocalTypeDescriptor> newTypes = typePropertyFactory.getTypes();
    newTypes.put(typeName, type);
    // The whole descriptor is replaced, not patched.
    return getConfigurationDescriptor(type, newTypes.values());
  }

  /**
   * Access to the configuration state
   *
   * @return the state of the configuration
   */
  private PropertyState getRootState() {
    return configurationDescriptor.getRootState();
  }

  /**
   * Generate the state for the current configuration
   *
   * @param root root type descriptor of the configuration
   * @param types known types used in the configuration
   * @return this
   */
  private SimpleConfiguration getConfigurationDescriptor(
      LocalTypeDescriptor root, Collection<LocalTypeDescriptor> types) {
    StateGenerator stateGenerator = new StateGenerator(types);
    // The current root state is read here, before the descriptor is replaced on the next line.
    // Swapping the order would hand the generator the new state instead of the old one.
    PropertyState state = stateGenerator.generateFromExistingState(root, getRootState());
    configurationDescriptor = ConfigurationDescriptor.builder().withTypes(types).withState(state)
        .build();
    return this;
  }

  /**
   * Filters the properties with the option of building them, if they are builders
   * @param propertiesOrBuilders properties and builders
   * @return an array of PropertyDescriptor objects
   */
  private PropertyDescriptor[] filterProperties(Object[] propertiesOrBuilders) {

    Stream<PropertyDescriptor> propStream = Arrays.stream(propertiesOrBuilders).filter(Objects::nonNull)
            .map(propOrBuilder -> {
              // Builders are built on each call, so passing the same builder twice produces two
              // separate descriptors.
              if (propOrBuilder instanceof PropertyDescriptorBuilder) {
                return ((PropertyDescriptorBuilder)propOrBuilder).build();
              }
              // This is a Property so cast is fine
              return (PropertyDescriptor) propOrBuilder;
            });

    return propStream.toArray(PropertyDescriptor[]::new);
  }
}
