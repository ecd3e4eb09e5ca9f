// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.type;

/**
 * The ids of the types a {@link com.appiancorp.suiteapi.type.TypedValue} carries. A list type's id
 * is its element type's id plus 100.
 */
public final class TalsatraTypeLong {

  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long DATE = 7L;
  public static final Long BOOLEAN = 26L;
  public static final Long NULL = 57L;
  public static final Long DICTIONARY = 94L;
  public static final Long VARIANT = 97L;
  public static final Long LIST_OF_STRING = 103L;
  public static final Long LIST_OF_DICTIONARY = 194L;
  public static final Long LIST_OF_VARIANT = 197L;

  private TalsatraTypeLong() {
  }
}
