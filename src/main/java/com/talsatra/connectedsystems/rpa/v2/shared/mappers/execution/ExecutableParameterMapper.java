/*
 * Turns a map of named property states into a list of parameter entries, each a HashMap holding
 * the name and a JSON text value shaped {"#t": type, "#v": value}. For each entry, map picks one
 * of three builders: a typed null for text types with no value, a Base64 file payload for
 * documents, or a format string looked up by system type. All three end in createParameterMap, and
 * the file builder then adds the file name to the map it gets back.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Mapper;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class ExecutableParameterMapper implements Mapper<Map<String, PropertyState>, List<Map<String, String>>> {

   public static final String FILE_NAME_KEY = "fileNameValue";
   public static final String NAME_KEY = "name";
   public static final String VALUE_KEY = "value";

   /**
    * %s is left unquoted because createParameterMapForType first turns the value into a quoted
    * JSON string with Gson.
    */
   public static final String STRING_FORMAT = "{\"#t\": \"string\", \"#v\": %s}";
   /**
    * Base64 text has no quotes or backslashes, so wrapping it in quotes directly gives a valid
    * JSON string.
    */
   public static final String FILE_FORMAT = "{\"#t\": \"string\", \"#v\": \"%s\"}";
   public static final String BOOLEAN_FORMAT = "{\"#t\": \"boolean\", \"#v\": %b}";
   public static final String INTEGER_FORMAT = "{\"#t\": \"integer\", \"#v\": %d}";
   /**
    * %f always writes six decimals, so 2.5 becomes 2.500000.
    */
   public static final String DOUBLE_FORMAT = "{\"#t\": \"decimal\", \"#v\": %f}";
   /**
    * TALSATRA_VALUE values are inserted through toString with no type wrapper.
    */
   public static final String TALSATRA_VALUE_FORMAT = "%s";
   public static final String NULL_STRING_FORMAT = "{\"#t\": \"string\", \"#v\": null}";

   /**
    * DOCUMENT is absent but never reaches the lookup; any other type missing here gives a null
    * format, and String.format then throws NullPointerException.
    */
   private static final Map<SystemType, String> TYPE_TO_FORMAT = ImmutableMap.of(
           SystemType.STRING, STRING_FORMAT,
           SystemType.BOOLEAN, BOOLEAN_FORMAT,
           SystemType.INTEGER, INTEGER_FORMAT,
           SystemType.DOUBLE, DOUBLE_FORMAT,
           SystemType.TALSATRA_VALUE, TALSATRA_VALUE_FORMAT
   );

   // types that can be formatted when null
   private static final Set<SystemType> TEXT_BASED_TYPES = ImmutableSet.of(SystemType.STRING, SystemType.DOCUMENT);

   @Override
   public List<Map<String , String>> map(Map<String , PropertyState> input) throws IOException {
      // A null input map gives an empty list; otherwise the list follows the input map's iteration
      // order, one entry per key.
      List<Map<String , String>> parameterMapList = Lists.newArrayList();
      if (input != null) {
         for(Map.Entry<String, PropertyState> entry: input.entrySet()) {
            final String key = entry.getKey();
            final PropertyState state = entry.getValue();
            final Object value = state.getValue();
            final SystemType type = state.getType().toSystemType();
            final Map<String, String> parameterMap;
            // The null test comes first because a null document would otherwise reach
            // encodeDocument and call getInputStream on null; null values of non-text types fall
            // through to the typed format.
            if (value == null && TEXT_BASED_TYPES.contains(type)) {
               parameterMap = createDefaultNullParameterMap(key);
            } else if (type == SystemType.DOCUMENT) {
               parameterMap= createFileParameterMap(key, (Document)value);
            } else {
               parameterMap= createParameterMapForType(key, value, type);
            }
            parameterMapList.add(parameterMap);
         }
      }
      return parameterMapList;
   }

   private String encodeDocument(Document value) throws IOException {
      // The whole stream is read into memory and closed by try-with-resources even when reading
      // fails, and an IOException propagates out of map.
      try (InputStream inputStream = value.getInputStream()) {
         byte[] bytes = IOUtils.toByteArray(inputStream);
         return Base64.getEncoder().encodeToString(bytes);
      }
   }

   private Map<String, String> createFileParameterMap(String name, Document document) throws IOException {
      final String jsonValue = String.format(FILE_FORMAT, encodeDocument(document));
      final Map<String, String> parameterMap = createParameterMap(name, jsonValue);
      // Only document entries carry this third key.
      parameterMap.put(FILE_NAME_KEY, document.getFileName());
      return parameterMap;
   }

   private Map<String, String> createDefaultNullParameterMap(String name) {
      final String jsonValue = NULL_STRING_FORMAT;
      return createParameterMap(name, jsonValue);
   }

   private Map<String, String> createParameterMapForType(String name, Object value, SystemType type) {
      if (SystemType.STRING == type) {
         // Gson quotes and escapes the text, so hi becomes "hi" and the value reads {"#t":
         // "string", "#v": "hi"}.
         value = new Gson().toJson(value);
      }

      // Locale.ROOT keeps the decimal point, so the value stays JSON in every locale.
      final String jsonValue = String.format(Locale.ROOT, TYPE_TO_FORMAT.get(type), value);
      return createParameterMap(name, jsonValue);
   }

   private Map<String, String> createParameterMap(String name, String value) {
      // A fresh mutable map per entry lets createFileParameterMap add its file name key
      // afterwards.
      final Map<String, String> map = Maps.newHashMap();
      map.put(NAME_KEY, name);
      map.put(VALUE_KEY, value);
      return map;
   }
}
