package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Short forms for building types and their properties.
 */
public final class DomainSpecificLanguage {

  private DomainSpecificLanguage() {
  }

  public static LocalTypeDescriptor.Builder type() {
    return LocalTypeDescriptor.builder();
  }

  /**
   * @param localType the type of the property's value
   * @return a builder of a property holding a value of that type
   */
  public static LocalTypePropertyDescriptor.Builder localTypeProperty(final LocalTypeDescriptor localType) {
    return new LocalTypePropertyDescriptor.Builder(localType);
  }
}
