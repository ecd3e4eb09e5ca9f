package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Objects;

/**
 * Names the type of a property or state: a {@link SystemType}, a local type by its name, or a list
 * of either. Its text form, which {@link #parse(String)} reads back, is the system type's name
 * (STRING), "local:" and the local type's name (local:RootType), or the item type followed by "[]".
 */
public final class TypeReference {

  private static final String LOCAL_PREFIX = "local:";
  private static final String LIST_SUFFIX = "[]";

  private final SystemType systemType;
  private final String localTypeName;
  private final TypeReference itemType;

  private TypeReference(final SystemType systemType, final String localTypeName, final TypeReference itemType) {
    this.systemType = systemType;
    this.localTypeName = localTypeName;
    this.itemType = itemType;
  }

  public static TypeReference from(final SystemType systemType) {
    return new TypeReference(Objects.requireNonNull(systemType), null, null);
  }

  public static TypeReference from(final LocalTypeDescriptor localType) {
    return new TypeReference(null, localType.getName(), null);
  }

  static TypeReference listOf(final TypeReference itemType) {
    return new TypeReference(null, null, Objects.requireNonNull(itemType));
  }

  /**
   * Reads a type back from its text form.
   *
   * @param text the text that {@link #toString()} gave
   * @return the type reference; an unknown system type name throws IllegalArgumentException
   */
  public static TypeReference parse(final String text) {
    if (text.endsWith(LIST_SUFFIX)) {
      return listOf(parse(text.substring(0, text.length() - LIST_SUFFIX.length())));
    }
    if (text.startsWith(LOCAL_PREFIX)) {
      return new TypeReference(null, text.substring(LOCAL_PREFIX.length()), null);
    }
    return from(SystemType.valueOf(text));
  }

  /**
   * @return the system type, or null for a local type or a list
   */
  public SystemType toSystemType() {
    return systemType;
  }

  boolean isLocalType() {
    return localTypeName != null;
  }

  boolean isList() {
    return itemType != null;
  }

  String getLocalTypeName() {
    return localTypeName;
  }

  /**
   * @return the type's name without its prefix: the local type's name, or the system type's name
   */
  public String getUnqualifiedTypeName() {
    if (isList()) {
      return itemType.getUnqualifiedTypeName() + LIST_SUFFIX;
    }
    return isLocalType() ? localTypeName : systemType.name();
  }

  /**
   * @return the name shown to a user, such as "TalsatraValue" for TALSATRA_VALUE
   */
  public String getTypeDisplayName() {
    if (isList()) {
      return "List of " + itemType.getTypeDisplayName();
    }
    if (isLocalType()) {
      return localTypeName;
    }
    final StringBuilder name = new StringBuilder();
    for (final String word : systemType.name().split("_")) {
      name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
    }
    return name.toString();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof TypeReference && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    if (isList()) {
      return itemType + LIST_SUFFIX;
    }
    return isLocalType() ? LOCAL_PREFIX + localTypeName : systemType.name();
  }
}
