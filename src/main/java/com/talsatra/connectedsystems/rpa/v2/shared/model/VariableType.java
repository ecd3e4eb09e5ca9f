/*
 * Describes a variable's type by uuid, name, category and primitive kind.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

import com.google.common.annotations.VisibleForTesting;

public class VariableType {
  private String uuid;
  private String name;
  private VariableTypeCategory typeCategory;
  private PrimitiveVariableType type;

  public VariableType(String uuid, String name, VariableTypeCategory typeCategory, PrimitiveVariableType type) {
    this.uuid = uuid;
    this.name = name;
    this.typeCategory = typeCategory;
    this.type = type;
  }

  /**
   * Private and empty, it leaves every field null; from outside the class, only reflection can
   * call it.
   */
  private VariableType() {
  }

  /**
   * Sets only the primitive kind and the PRIMITIVE_TYPE category, so uuid and name stay null.
   */
  @VisibleForTesting
  public VariableType(PrimitiveVariableType pvt) {
    this.type = pvt;
    this.typeCategory = VariableTypeCategory.PRIMITIVE_TYPE;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public VariableTypeCategory getTypeCategory() {
    return typeCategory;
  }

  public PrimitiveVariableType getType() {
    return type;
  }
}
