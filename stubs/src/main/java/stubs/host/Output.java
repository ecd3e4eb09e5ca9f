// Stand-in: how the platform stand-in shows values and exceptions in its JSON output.
package stubs.host;

import com.talsatra.connectedsystems.templateframework.sdk.RpaValueType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns template values into plain JSON values, and exceptions into maps.
 */
final class Output {

  private static final int STACK_LINES = 8;

  private Output() {
  }

  /**
   * @return the value with states unwrapped, documents as {id, fileName}, maps, lists, strings,
   *     numbers and booleans kept, anything else as its text
   */
  static Object plain(final Object value) {
    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    if (value instanceof RpaValueType) {
      return ((RpaValueType) value).getRpaValue();
    }
    if (value instanceof PropertyState) {
      return plain(((PropertyState) value).getValue());
    }
    if (value instanceof Document) {
      final Map<String, Object> document = new LinkedHashMap<>();
      document.put("id", ((Document) value).getId());
      document.put("fileName", ((Document) value).getFileName());
      return document;
    }
    if (value instanceof Map) {
      final Map<String, Object> map = new LinkedHashMap<>();
      for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Collection || value instanceof Object[]) {
      final List<Object> list = new ArrayList<>();
      for (final Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
        list.add(plain(item));
      }
      return list;
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    return String.valueOf(value);
  }

  /**
   * @return {step, exception, message, stack: first lines, cause: the same for the cause}
   */
  static Map<String, Object> exception(final String step, final Throwable thrown) {
    final Map<String, Object> shown = new LinkedHashMap<>();
    if (step != null) {
      shown.put("step", step);
    }
    shown.put("exception", thrown.getClass().getName());
    shown.put("message", thrown.getMessage());
    final List<String> stack = new ArrayList<>();
    for (final StackTraceElement element : thrown.getStackTrace()) {
      if (stack.size() == STACK_LINES) {
        break;
      }
      stack.add(element.toString());
    }
    shown.put("stack", stack);
    if (thrown.getCause() != null && thrown.getCause() != thrown) {
      shown.put("cause", exception(null, thrown.getCause()));
    }
    return shown;
  }

  /**
   * @return {step, message}, for a job the host cannot carry out
   */
  static Map<String, Object> failure(final String step, final String message) {
    final Map<String, Object> shown = new LinkedHashMap<>();
    shown.put("step", step);
    shown.put("message", message);
    return shown;
  }
}
