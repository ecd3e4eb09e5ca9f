package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * The built-in types a property can hold. Local types and lists are described by a
 * {@link TypeReference} instead.
 */
public enum SystemType {
  STRING,
  INTEGER,
  DOUBLE,
  BOOLEAN,
  DOCUMENT,
  /**
   * A folder is held as its numeric id, a Long.
   */
  FOLDER,
  TALSATRA_VALUE,
  /**
   * The type of a state whose value the user entered as an expression.
   */
  EXPRESSION;

  /**
   * The value a new state of this type starts with. It is null for every type, so a property the
   * user never set reads as null.
   *
   * @return the default value
   */
  public Object getDefault() {
    return null;
  }
}
