package com.talsatra.integration.core.converter;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.Map;

/**
 * Wraps values that the platform hands over bare, such as the rows of a list of dictionaries, as
 * typed values.
 */
public class ObjectToTypedValueConverter {

  public TypedValue convert(final Map<TypedValue, TypedValue> dictionary) {
    return new TypedValue(TalsatraTypeLong.DICTIONARY, dictionary);
  }
}
