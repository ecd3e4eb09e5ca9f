// Stand-in: SAP JCo, SAP's Java connector (it cannot be had).
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * The names and ABAP types of the fields of a parameter list, a structure or a table row. The type
 * codes are JCo's.
 */
public class JCoMetaData {

  public static final int TYPE_INVALID = -1;
  public static final int TYPE_CHAR = 0;
  public static final int TYPE_DATE = 1;
  public static final int TYPE_BCD = 2;
  public static final int TYPE_TIME = 3;
  public static final int TYPE_BYTE = 4;
  public static final int TYPE_NUM = 6;
  public static final int TYPE_FLOAT = 7;
  public static final int TYPE_INT = 8;
  public static final int TYPE_INT2 = 9;
  public static final int TYPE_INT1 = 10;
  public static final int TYPE_STRUCTURE = 17;
  public static final int TYPE_DECF16 = 23;
  public static final int TYPE_DECF34 = 24;
  public static final int TYPE_STRING = 29;
  public static final int TYPE_XSTRING = 30;
  public static final int TYPE_TABLE = 99;

  private final String name;
  private final List<String> names = new ArrayList<String>();
  private final List<Integer> types = new ArrayList<Integer>();
  private final List<Integer> lengths = new ArrayList<Integer>();
  private final List<JCoMetaData> records = new ArrayList<JCoMetaData>();

  JCoMetaData(final String name) {
    this.name = name;
  }

  JCoMetaData add(final String fieldName, final int type, final int length) {
    return add(fieldName, type, length, null);
  }

  JCoMetaData add(final String fieldName, final int type, final JCoMetaData record) {
    return add(fieldName, type, 0, record);
  }

  private JCoMetaData add(final String fieldName, final int type, final int length, final JCoMetaData record) {
    names.add(fieldName);
    types.add(type);
    lengths.add(length);
    records.add(record);
    return this;
  }

  public String getName() {
    return name;
  }

  public int getFieldCount() {
    return names.size();
  }

  public String getName(final int index) {
    return names.get(index);
  }

  public int getType(final int index) {
    return types.get(index);
  }

  public int getLength(final int index) {
    return lengths.get(index);
  }

  public boolean isStructure(final int index) {
    return getType(index) == TYPE_STRUCTURE;
  }

  public boolean isTable(final int index) {
    return getType(index) == TYPE_TABLE;
  }

  /** The metadata of a structure field's fields or a table field's row. */
  public JCoMetaData getRecordMetaData(final int index) {
    return records.get(index);
  }

  /** The index of the field with this name, or -1. */
  public int indexOf(final String fieldName) {
    return names.indexOf(fieldName);
  }

  public String getTypeAsString(final int index) {
    switch (getType(index)) {
      case TYPE_CHAR: return "CHAR";
      case TYPE_DATE: return "DATE";
      case TYPE_BCD: return "BCD";
      case TYPE_TIME: return "TIME";
      case TYPE_BYTE: return "BYTE";
      case TYPE_NUM: return "NUM";
      case TYPE_FLOAT: return "FLOAT";
      case TYPE_INT: return "INT";
      case TYPE_INT2: return "INT2";
      case TYPE_INT1: return "INT1";
      case TYPE_STRUCTURE: return "STRUCTURE";
      case TYPE_DECF16: return "DECF16";
      case TYPE_DECF34: return "DECF34";
      case TYPE_STRING: return "STRING";
      case TYPE_XSTRING: return "XSTRING";
      case TYPE_TABLE: return "TABLE";
      default: return "INVALID";
    }
  }
}
