/*
 * Converts JSON text into the platform's typed values and back. convert parses the text with
 * JsonParserAdapter, then toTypedValue walks the result recursively, handing lists to toList,
 * which picks the list type from the elements. convertToJson runs the reverse walk in toObject,
 * unwrapping typed values into plain maps, lists and values that one shared Jackson mapper writes
 * as text.
 */
package com.talsatra.integration.core.converter.json;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.json.parsers.JsonParserAdapter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON text to typed values and back: an object is a dictionary, an array of objects a
 * list of dictionary, an array of text a list of text and any other array a list of variant.
 */
public class JsonToTypedValueConverter {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public TypedValue convert(final String json) throws IOException {
    return toTypedValue(JsonParserAdapter.fromJson(json));
  }

  /**
   * Dictionaries become objects and lists arrays; a date is written as an ISO-8601 instant.
   */
  public String convertToJson(final TypedValue value) throws IOException {
    return MAPPER.writeValueAsString(toObject(value));
  }

  private static TypedValue toTypedValue(final Object value) {
    if (value == null) {
      return new TypedValue(TalsatraTypeLong.NULL, null);
    } else if (value instanceof Map) {
      final LinkedHashMap<TypedValue, TypedValue> dictionary = new LinkedHashMap<TypedValue, TypedValue>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Keys always become text typed values, so a key parsed as 1 is stored as "1".
        dictionary.put(new TypedValue(TalsatraTypeLong.STRING, String.valueOf(entry.getKey())), toTypedValue(entry.getValue()));
      }
      return new TypedValue(TalsatraTypeLong.DICTIONARY, dictionary);
    } else if (value instanceof List) {
      return toList((List<?>) value);
    } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
      final long number = ((Number) value).longValue();
      // Whole numbers that fit an int become INTEGER; others become DOUBLE. For example,
      // 3000000000 casts to int as -1294967296, which differs, so it is stored as a double.
      return number == (int) number ? new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf((int) number))
          : new TypedValue(TalsatraTypeLong.DOUBLE, ((Number) value).doubleValue());
    } else if (value instanceof Number) {
      return new TypedValue(TalsatraTypeLong.DOUBLE, ((Number) value).doubleValue());
    } else if (value instanceof Boolean) {
      return new TypedValue(TalsatraTypeLong.BOOLEAN, value);
    }
    // Any other parsed value is stored as the text of its toString.
    return new TypedValue(TalsatraTypeLong.STRING, value.toString());
  }

  @SuppressWarnings("unchecked")
  private static TypedValue toList(final List<?> list) {
    // An empty list fails both checks and becomes an empty list of variant.
    if (!list.isEmpty() && list.stream().allMatch(Map.class::isInstance)) {
      final LinkedHashMap<TypedValue, TypedValue>[] rows = new LinkedHashMap[list.size()];
      for (int i = 0; i < rows.length; i++) {
        // A list of dictionary holds bare maps, so each row's map is taken out of the typed value
        // that toTypedValue built.
        rows[i] = (LinkedHashMap<TypedValue, TypedValue>) toTypedValue(list.get(i)).getValue();
      }
      return new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, rows);
    } else if (!list.isEmpty() && list.stream().allMatch(String.class::isInstance)) {
      return new TypedValue(TalsatraTypeLong.LIST_OF_STRING, list.toArray(new String[0]));
    }
    return new TypedValue(TalsatraTypeLong.LIST_OF_VARIANT,
        list.stream().map(JsonToTypedValueConverter::toTypedValue).toArray(TypedValue[]::new));
  }

  private static Object toObject(final Object value) {
    if (value instanceof TypedValue) {
      final TypedValue typedValue = (TypedValue) value;
      // A boolean stored as a number is written as true for any nonzero value, so 1 gives true and
      // 0 gives false.
      if (TalsatraTypeLong.BOOLEAN.equals(typedValue.getInstanceType()) && typedValue.getValue() instanceof Number) {
        return ((Number) typedValue.getValue()).longValue() != 0;
      }
      return toObject(typedValue.getValue());
    } else if (value instanceof Map) {
      final Map<String, Object> object = new LinkedHashMap<String, Object>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Dictionary keys are unwrapped from their typed values and written as text.
        final Object key = entry.getKey() instanceof TypedValue ? ((TypedValue) entry.getKey()).getValue() : entry.getKey();
        object.put(String.valueOf(key), toObject(entry.getValue()));
      }
      return object;
    } else if (value instanceof Object[]) {
      final List<Object> array = new ArrayList<Object>();
      for (Object element : (Object[]) value) {
        array.add(toObject(element));
      }
      return array;
    } else if (value instanceof Date) {
      // The date's milliseconds since the epoch are written as UTC text; 0 gives
      // "1970-01-01T00:00:00Z".
      return Instant.ofEpochMilli(((Date) value).getTime()).toString();
    }
    // Numbers, booleans, text and null pass through for Jackson to write as they are.
    return value;
  }
}
