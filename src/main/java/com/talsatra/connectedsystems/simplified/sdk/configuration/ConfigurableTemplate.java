package com.talsatra.connectedsystems.simplified.sdk.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class used to implement a template
 */
public class ConfigurableTemplate {

  /**
   * There is one factory per template instance. Registered types accumulate across calls, and a
   * later registration under the same key replaces the earlier one.
   */
  protected final TypePropertyFactory typePropertyFactory = new TypePropertyFactory();

  /**
   * A simple helper method to get a local type builder with the given name.
   *
   * @param name Type name
   * @return local type builder
   */
  public LocalTypeDescriptor.Builder localType(String name) {
    return LocalTypeDescriptor.builder().name(name);
  }

  /**
   * A simple helper method to register a local type for reuse
   * @param localType Type that should be registered
   * @return simple property factory
   */
  public PropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localType) {
    // The type is registered under its own name, and that name also becomes the property key.
    return typePropertyFactory.localTypeProperty(localType);
  }

  /**
   * A simple helper method to return a local type property descriptor builder for reuse but with a
   * different key.
   * @param localType local type that should be registered
   * @param key key that the property should be given
   * @return simple property factory
   */
  public PropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localType, String key) {
    // The type is registered under the given key, not its type name. Reusing one type under two
    // keys stores two map entries that point to the same descriptor.
    return typePropertyFactory.localTypeProperty(localType, key);
  }

  public ListTypePropertyDescriptor.Builder listTypeProperty(String key) {
    return ListTypePropertyDescriptor.builder().key(key);
  }

  public TextPropertyDescriptor.TextPropertyDescriptorBuilder textProperty(String key) {
    return TextPropertyDescriptor.builder().key(key);
  }

  public EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder encryptedTextProperty(
      String key) {
    return EncryptedTextPropertyDescriptor.builder().key(key);
  }

  public BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder booleanProperty(String key) {
    return BooleanPropertyDescriptor.builder().key(key);
  }

  public IntegerPropertyDescriptor.IntegerPropertyDescriptorBuilder integerProperty(String key) {
    return IntegerPropertyDescriptor.builder().key(key);
  }

  public DoublePropertyDescriptor.DoublePropertyDescriptorBuilder doubleProperty(String key) {
    return DoublePropertyDescriptor.builder().key(key);
  }

  public DocumentPropertyDescriptor.DocumentPropertyDescriptorBuilder documentProperty(String key) {
    return DocumentPropertyDescriptor.builder().key(key);
  }

  public TextPropertyDescriptor.TextPropertyDescriptorBuilder dropdownProperty(String key, List<Choice> choices) {
    // The choices list must be non-null. It is copied into an array, so later changes to the list
    // do not affect the builder.
    return TextPropertyDescriptor.builder().key(key).choices(choices.toArray(new Choice[]{}));
  }

  /**
   * Helper method to transform the property path to remove the first entry which is the root type descriptor's name
   * @param updatedProperty property path that should map from root type to the property
   * @return new property path that excludes the root type. This shortened property path should be used when attempting
   *         to get configuration within a static context
   */
  protected PropertyPath deroot(PropertyPath updatedProperty) {
    // This returns null, not an empty path, for a null input and for a path with no elements. A
    // path holding only the root name gives an empty path.
    if (updatedProperty != null) {
      Iterator<Object> pathIterator = updatedProperty.iterator();
      if (pathIterator.hasNext()) {
        // The first element is the root type name and is discarded.
        pathIterator.next();
        List<Object> pathWithoutRoot = new ArrayList<>();
        pathIterator.forEachRemaining(pathWithoutRoot::add);
        return new PropertyPath(pathWithoutRoot);
      }
    }
    return null;
  }
}
