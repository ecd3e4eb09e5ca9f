package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * A named type made of properties. The properties of a connected system or integration form
 * its root type.
 */
public final class LocalTypeDescriptor {

  private final String name;

  private final List<PropertyDescriptor> properties;

  private LocalTypeDescriptor(final Builder builder) {
    this.name = builder.name;
    this.properties = new ArrayList<>(builder.properties);
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  /**
   * @return the properties, in the order they were given
   */
  public List<PropertyDescriptor> getProperties() {
    return Collections.unmodifiableList(properties);
  }

  public Optional<PropertyDescriptor> getProperty(final String key) {
    return properties.stream().filter(property -> key.equals(property.getKey())).findFirst();
  }

  /**
   * Replaces each property, in place, with one built from a copy of its settings changed by the
   * given function. For example, {@code updateProperties(p -> p.isReadOnly(true))} locks them all.
   *
   * @param update changes a builder holding the property's settings
   */
  public void updateProperties(final UnaryOperator<PropertyDescriptorBuilder<?>> update) {
    properties.replaceAll(property -> update.apply(property.toBuilder()).build());
  }

  public static final class Builder {

    private String name;

    private final List<PropertyDescriptor> properties = new ArrayList<>();

    private Builder() {
    }

    public Builder name(final String name) {
      this.name = name;
      return this;
    }

    public Builder properties(final PropertyDescriptor... properties) {
      return properties(Arrays.asList(properties));
    }

    public Builder properties(final Collection<? extends PropertyDescriptor> properties) {
      this.properties.addAll(properties);
      return this;
    }

    public LocalTypeDescriptor build() {
      if (name == null || name.isEmpty()) {
        throw new IllegalStateException("Local types must have a name");
      }
      return new LocalTypeDescriptor(this);
    }
  }
}
