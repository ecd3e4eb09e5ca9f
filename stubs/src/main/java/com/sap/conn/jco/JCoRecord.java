// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Named, typed fields whose values are converted to the field's ABAP type when set, as JCo does.
 * Reading gives String for CHAR, NUM and STRING, Integer for INT, INT1 and INT2, Double for FLOAT,
 * BigDecimal for BCD and DECF, Date for DATE and TIME (null while initial) and byte[] for BYTE and
 * XSTRING.
 */
public abstract class JCoRecord implements Iterable<JCoField> {

  private final JCoMetaData metaData;

  JCoRecord(final JCoMetaData metaData) {
    this.metaData = metaData;
  }

  /** The values of the fields (of the current row, for a table). */
  abstract Object[] values();

  static Object[] initialValues(final JCoMetaData metaData) {
    final Object[] values = new Object[metaData.getFieldCount()];
    for (int i = 0; i < values.length; i++) {
      values[i] = initialValue(metaData, i);
    }
    return values;
  }

  private static Object initialValue(final JCoMetaData metaData, final int index) {
    switch (metaData.getType(index)) {
      case JCoMetaData.TYPE_CHAR:
      case JCoMetaData.TYPE_STRING:
        return "";
      case JCoMetaData.TYPE_NUM:
        return String.join("", java.util.Collections.nCopies(metaData.getLength(index), "0"));
      case JCoMetaData.TYPE_INT:
      case JCoMetaData.TYPE_INT1:
      case JCoMetaData.TYPE_INT2:
        return Integer.valueOf(0);
      case JCoMetaData.TYPE_FLOAT:
        return Double.valueOf(0);
      case JCoMetaData.TYPE_BCD:
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34:
        return BigDecimal.ZERO;
      case JCoMetaData.TYPE_BYTE:
        return new byte[metaData.getLength(index)];
      case JCoMetaData.TYPE_XSTRING:
        return new byte[0];
      case JCoMetaData.TYPE_STRUCTURE:
        return new JCoStructure(metaData.getRecordMetaData(index));
      case JCoMetaData.TYPE_TABLE:
        return new JCoTable(metaData.getRecordMetaData(index));
      default:
        return null;
    }
  }

  public JCoMetaData getMetaData() {
    return metaData;
  }

  public int getFieldCount() {
    return metaData.getFieldCount();
  }

  int indexOf(final String name) {
    final int index = metaData.indexOf(name);
    if (index < 0) {
      throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND,
          "Field " + name + " not a member of " + metaData.getName());
    }
    return index;
  }

  public Object getValue(final int index) {
    return values()[index];
  }

  public Object getValue(final String name) {
    return getValue(indexOf(name));
  }

  public String getString(final String name) {
    final Object value = getValue(name);
    // A DATE field that is set comes out here as the text of Date.toString(), unlike JCo, whose
    // getString gives such a field in yyyy-MM-dd form.
    return value == null ? "" : String.valueOf(value);
  }

  public BigDecimal getBigDecimal(final int index) {
    final Object value = getValue(index);
    return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
  }

  public JCoStructure getStructure(final int index) {
    return (JCoStructure) check(index, JCoMetaData.TYPE_STRUCTURE);
  }

  public JCoStructure getStructure(final String name) {
    return getStructure(indexOf(name));
  }

  public JCoTable getTable(final int index) {
    return (JCoTable) check(index, JCoMetaData.TYPE_TABLE);
  }

  public JCoTable getTable(final String name) {
    return getTable(indexOf(name));
  }

  private Object check(final int index, final int type) {
    if (metaData.getType(index) != type) {
      throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION,
          "Field " + metaData.getName(index) + " is not of type " + (type == JCoMetaData.TYPE_TABLE ? "TABLE" : "STRUCTURE"));
    }
    return getValue(index);
  }

  public void setValue(final String name, final Object value) {
    setValue(indexOf(name), value);
  }

  public void setValue(final int index, final Object value) {
    values()[index] = value == null ? initialValue(metaData, index) : convert(index, value);
  }

  private Object convert(final int index, final Object value) {
    final String text = value instanceof Date ? null : String.valueOf(value).trim();
    try {
      switch (metaData.getType(index)) {
        case JCoMetaData.TYPE_CHAR:
          final String chars = String.valueOf(value);
          return chars.substring(0, Math.min(chars.length(), metaData.getLength(index))).replaceAll("\\s+$", "");
        case JCoMetaData.TYPE_STRING:
          return String.valueOf(value);
        case JCoMetaData.TYPE_NUM:
          final String digits = value instanceof Number ? String.valueOf(((Number) value).longValue()) : text;
          if (!digits.matches("[0-9]*") || digits.length() > metaData.getLength(index)) {
            throw new NumberFormatException(digits);
          }
          return String.format("%" + metaData.getLength(index) + "s", digits).replace(' ', '0');
        case JCoMetaData.TYPE_INT:
        case JCoMetaData.TYPE_INT1:
        case JCoMetaData.TYPE_INT2:
          final int number = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
          final int type = metaData.getType(index);
          if (type == JCoMetaData.TYPE_INT1 && (number < 0 || number > 255)
              || type == JCoMetaData.TYPE_INT2 && (number < Short.MIN_VALUE || number > Short.MAX_VALUE)) {
            throw new NumberFormatException(text);
          }
          return Integer.valueOf(number);
        case JCoMetaData.TYPE_FLOAT:
          return Double.valueOf(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text));
        case JCoMetaData.TYPE_BCD:
        case JCoMetaData.TYPE_DECF16:
        case JCoMetaData.TYPE_DECF34:
          return new BigDecimal(text);
        case JCoMetaData.TYPE_DATE:
          return value instanceof Date ? value : parse(text, "yyyyMMdd", "yyyy-MM-dd", "00000000");
        case JCoMetaData.TYPE_TIME:
          return value instanceof Date ? value : parse(text, "HHmmss", "HH:mm:ss", null);
        case JCoMetaData.TYPE_BYTE:
        case JCoMetaData.TYPE_XSTRING:
          return value instanceof byte[] ? ((byte[]) value).clone() : hex(text);
        default:
          throw new IllegalArgumentException(metaData.getTypeAsString(index));
      }
    } catch (ParseException | IllegalArgumentException e) {
      throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "Cannot convert value " + value
          + " to " + metaData.getTypeAsString(index) + " field " + metaData.getName(index));
    }
  }

  private static Date parse(final String text, final String compact, final String iso, final String initial)
      throws ParseException {
    if (text.isEmpty() || text.equals(initial)) {
      return null;
    }
    final SimpleDateFormat format = new SimpleDateFormat(text.length() == compact.length() ? compact : iso);
    format.setLenient(false);
    return format.parse(text);
  }

  private static byte[] hex(final String text) {
    final byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /** Iterates over the fields (of the current row, for a table). */
  @Override
  public Iterator<JCoField> iterator() {
    return new Iterator<JCoField>() {
      private int next;

      @Override
      public boolean hasNext() {
        return next < getFieldCount();
      }

      @Override
      public JCoField next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return new JCoField(JCoRecord.this, next++);
      }
    };
  }

  @Override
  public String toString() {
    return metaData.getName() + Arrays.deepToString(values());
  }
}
