// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.type;

import java.util.Arrays;
import java.util.Objects;

/**
 * A value together with the id of its type, e.g. 3 text, 94 dictionary (a map of typed values), 194
 * list of dictionary (an array of such maps). See {@link com.appiancorp.type.TalsatraTypeLong}.
 */
public class TypedValue {

  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(final Long instanceType) {
    this(instanceType, null);
  }

  public TypedValue(final Long instanceType, final Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(final Long instanceType) {
    this.instanceType = instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(final Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TypedValue)) {
      return false;
    }
    final TypedValue other = (TypedValue) o;
    return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(new Object[] {instanceType, value});
  }

  @Override
  public String toString() {
    final String text = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    return "TypedValue[instanceType=" + instanceType + ",value=" + text + "]";
  }
}
