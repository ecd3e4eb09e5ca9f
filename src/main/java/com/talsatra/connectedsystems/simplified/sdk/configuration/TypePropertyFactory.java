package com.talsatra.connectedsystems.simplified.sdk.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.DomainSpecificLanguage;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages a map of local types based on their name
 * and ensures reusability of registered types
 */
class TypePropertyFactory {

  /**
   * This is a HashMap keyed by type name. A repeated key replaces the earlier type, and
   * iteration order is not defined.
   */
  private final Map<String, LocalTypeDescriptor> types = new HashMap<>();

  /**
   * Adds a type to the type list and creates a type builder
   * @param localType local type descriptor
   * @return PropertyDescriptorBuilder to build the property
   */
  PropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localType) {
    // The type's name serves as both the map key and the property key.
    types.put(localType.getName(), localType);
    return DomainSpecificLanguage.localTypeProperty(localType).key(localType.getName());
  }

  /**
   * Adds a type to the type list and creates a type builder
   * @param localType local type descriptor
   * @param key key of the property
   * @return PropertyDescriptorBuilder to build the property
   */
  PropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localType, String key) {
    // The entry is keyed by the type's name, which can differ from the property key.
    types.put(localType.getName(), localType);
    return DomainSpecificLanguage.localTypeProperty(localType).key(key);
  }

  /**
   * Gets the local types for this factory
   * @return copy of the map of added local types
   */
  Map<String, LocalTypeDescriptor> getTypes() {
    // A copy is returned so that callers adding entries, such as the root type, never change this
    // factory's map.
    return new HashMap<>(types);
  }

}
