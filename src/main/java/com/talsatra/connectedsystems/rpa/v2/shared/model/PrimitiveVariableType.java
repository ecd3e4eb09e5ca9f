/*
 * Primitive kinds a variable can have, held in VariableType.type.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

public enum PrimitiveVariableType {
  STRING,
  DATE,
  DATE_TIME,
  INTEGER,
  DOUBLE,
  BOOLEAN,
  OBJECT,
  PASSWORD,
  COMBO,
  TALSATRA_DOCUMENT,
  FILE,
}
