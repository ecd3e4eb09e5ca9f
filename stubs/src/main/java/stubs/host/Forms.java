// Stand-in: what the platform's Designer does with a template's form: enter values, show fields.
package stubs.host;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Enters job values into a descriptor's state, swaps design-time documents for full ones before
 * execution, and shows a descriptor's fields as plain maps.
 */
final class Forms {

  private static final ObjectMapper JSON = new ObjectMapper();

  private Forms() {
  }

  /**
   * Sets one value, as a user editing one field. A numeric segment of the key indexes a list; the
   * index just past the end adds an item.
   *
   * @param key a property key, or a path such as "a/b" or "documents/0/name"
   * @param value the job's value; {"document": "path"} names a document file
   * @return the path to refresh with: the root type's name, then the key's segments
   * @throws IllegalArgumentException when the form has no such property or the value does not fit
   */
  static PropertyPath set(final ConfigurationDescriptor descriptor, final String key, final Object value,
                          final HostDocuments documents) {
    final PropertyState root = descriptor.getRootState();
    if (root == null) {
      throw new IllegalArgumentException("The form has no state");
    }
    final List<Object> path = new ArrayList<>();
    path.add(root.getType().getUnqualifiedTypeName());
    PropertyState state = root;
    for (final String segment : key.split("/")) {
      if (segment.matches("\\d+")) {
        final int index = Integer.parseInt(segment);
        state = item(descriptor, state, index, key);
        path.add(index);
      } else {
        state = state.getPropertyStateAtPath(new PropertyPath(segment));
        path.add(segment);
      }
      if (state == null) {
        throw new IllegalArgumentException("The form has no property " + key);
      }
    }
    final SystemType type = state.getType().toSystemType();
    if (type == null) {
      throw new IllegalArgumentException(key + " is of type " + state.getType() + "; set its fields one key at a time");
    }
    state.setValueAtPath(new PropertyPath(), convert(type, value, key, documents));
    return new PropertyPath(path);
  }

  /**
   * @return the list item at the index, a new default item when the index is the list's size
   */
  private static PropertyState item(final ConfigurationDescriptor descriptor, final PropertyState list, final int index,
                                    final String key) {
    if (!(list.getValue() instanceof List)) {
      throw new IllegalArgumentException("In " + key + ", " + index + " indexes a property that is not a list");
    }
    final List<PropertyState> items = list.getValue();
    if (index == items.size()) {
      final String listType = list.getType().toString();
      final TypeReference itemType = TypeReference.parse(listType.substring(0, listType.length() - "[]".length()));
      final LocalTypeDescriptor localType = itemType.toSystemType() == null
          ? descriptor.getTypes().get(itemType.getUnqualifiedTypeName()) : null;
      items.add(localType != null
          ? new StateGenerator(descriptor.getTypes().values()).generateDefaultState(localType)
          : new PropertyState(itemType, null));
    }
    return index < items.size() ? items.get(index) : null;
  }

  private static Object convert(final SystemType type, final Object value, final String key, final HostDocuments documents) {
    if (value == null) {
      return null;
    }
    try {
      switch (type) {
        case STRING:
          return value instanceof Map || value instanceof Collection ? JSON.writeValueAsString(value) : String.valueOf(value);
        case INTEGER:
          return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
        case DOUBLE:
          return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value).trim());
        case FOLDER:
          return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
        case BOOLEAN:
          if (value instanceof Boolean) {
            return value;
          }
          if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
          }
          break;
        case DOCUMENT:
          if (value instanceof Map && ((Map<?, ?>) value).get("document") != null) {
            return documents.designTime(Paths.get(String.valueOf(((Map<?, ?>) value).get("document"))));
          }
          break;
        default:
          return value;
      }
    } catch (NumberFormatException | JsonProcessingException e) {
      // Falls through to the error below.
    }
    throw new IllegalArgumentException("The value " + value + " does not fit " + key + " of type " + type
        + (type == SystemType.DOCUMENT ? " (give {\"document\": \"path\"})" : ""));
  }

  /**
   * Replaces every id-only document of the descriptor with the full document, its stream fresh.
   */
  static void fillDocuments(final ConfigurationDescriptor descriptor, final HostDocuments documents) {
    if (descriptor != null && descriptor.getRootState() != null) {
      fillDocuments(descriptor.getRootState(), documents);
    }
  }

  private static void fillDocuments(final PropertyState state, final HostDocuments documents) {
    final Object value = state.getValue();
    if (value instanceof Document) {
      final Document full = documents.full(((Document) value).getId());
      if (full != null) {
        state.setValueAtPath(new PropertyPath(), full);
      }
    } else if (state.getType().toSystemType() != null) {
      return;
    } else if (value instanceof Map) {
      for (final Object child : ((Map<?, ?>) value).values()) {
        fillDocuments((PropertyState) child, documents);
      }
    } else if (value instanceof List) {
      for (final Object child : (List<?>) value) {
        fillDocuments((PropertyState) child, documents);
      }
    }
  }

  /**
   * @return {"errors": root errors, "fields": [{key, label, instructionText, type, value, errors,
   *     choices, hidden, fields}...], "nestedErrors": {"a/b": errors}} (a local type's fields beside
   *     its value; instruction text, choices and nested
   *     errors only where there are some, hidden only when true; encrypted values as "****")
   */
  static Map<String, Object> describe(final ConfigurationDescriptor descriptor) {
    final Map<String, Object> shown = new LinkedHashMap<>();
    final PropertyState root = descriptor.getRootState();
    if (root == null) {
      return shown;
    }
    shown.put("errors", root.getErrors());
    final List<Object> fields = new ArrayList<>();
    final LocalTypeDescriptor rootType = descriptor.getTypes().get(root.getType().getUnqualifiedTypeName());
    if (rootType != null) {
      for (final PropertyDescriptor property : rootType.getProperties()) {
        fields.add(field(descriptor, property, root.getPropertyStateAtPath(new PropertyPath(property.getKey()))));
      }
    }
    shown.put("fields", fields);
    final Map<String, Object> nestedErrors = new LinkedHashMap<>();
    if (root.getValue() instanceof Map) {
      for (final Map.Entry<String, PropertyState> child : root.<Map<String, PropertyState>>getValue().entrySet()) {
        collectNestedErrors(child.getKey(), child.getValue(), nestedErrors);
      }
    }
    if (!nestedErrors.isEmpty()) {
      shown.put("nestedErrors", nestedErrors);
    }
    return shown;
  }

  private static Map<String, Object> field(final ConfigurationDescriptor descriptor, final PropertyDescriptor property,
      final PropertyState state) {
    final Map<String, Object> field = new LinkedHashMap<>();
    field.put("key", property.getKey());
    field.put("label", property.getLabel());
    if (property.getInstructionText() != null) {
      field.put("instructionText", property.getInstructionText());
    }
    field.put("type", String.valueOf(property.getTypeRef()));
    final Object value = state == null ? null : state.getValue();
    // Designer masks encrypted values.
    field.put("value", property instanceof EncryptedTextPropertyDescriptor && value != null ? "****" : Output.plain(value));
    field.put("errors", state == null ? new ArrayList<>() : state.getErrors());
    if (property instanceof TextPropertyDescriptor && ((TextPropertyDescriptor) property).getChoices() != null) {
      final List<Object> choices = new ArrayList<>();
      for (final Choice choice : ((TextPropertyDescriptor) property).getChoices()) {
        final Map<String, Object> shownChoice = new LinkedHashMap<>();
        shownChoice.put("name", choice.getName());
        shownChoice.put("value", choice.getValue());
        choices.add(shownChoice);
      }
      field.put("choices", choices);
    }
    // Designer does not show a hidden field.
    if (property.isHidden()) {
      field.put("hidden", true);
    }
    // A field of a local type also shows the fields of that type.
    final LocalTypeDescriptor type = descriptor.getTypes().get(property.getTypeRef().getUnqualifiedTypeName());
    if (type != null && value instanceof Map) {
      final List<Object> fields = new ArrayList<>();
      for (final PropertyDescriptor nested : type.getProperties()) {
        fields.add(field(descriptor, nested, state.getPropertyStateAtPath(new PropertyPath(nested.getKey()))));
      }
      field.put("fields", fields);
    }
    return field;
  }

  /**
   * Collects the errors of the states nested below a field, keyed by path.
   */
  private static void collectNestedErrors(final String path, final PropertyState state, final Map<String, Object> errors) {
    final Object value = state.getValue();
    final List<Object> children = new ArrayList<>();
    final List<String> paths = new ArrayList<>();
    if (state.getType().toSystemType() != null) {
      return;
    }
    if (value instanceof Map) {
      for (final Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
        paths.add(path + "/" + child.getKey());
        children.add(child.getValue());
      }
    } else if (value instanceof List) {
      for (int i = 0; i < ((List<?>) value).size(); i++) {
        paths.add(path + "/" + i);
        children.add(((List<?>) value).get(i));
      }
    }
    for (int i = 0; i < children.size(); i++) {
      final PropertyState child = (PropertyState) children.get(i);
      if (!child.getErrors().isEmpty()) {
        errors.put(paths.get(i), child.getErrors());
      }
      collectNestedErrors(paths.get(i), child, errors);
    }
  }
}
