// Stand-in: the Talsatra platform's calls of expression functions and smart services (the job kinds
// "function" and "smartService", used by the SAP and older SharePoint plug-ins).
package stubs.host;

import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.services.ServiceContextFactory;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an expression function or a smart service as the platform does:
 * <ul>
 * <li>{@code "function": "class#method"} and {@code "arguments"}: the {@code @Parameter} arguments
 * in order (a list) or by name (an object); the platform supplies the others (service context,
 * secure credentials store, content service, type service). A returned {@code Writer} is executed.
 * <li>{@code "smartService": "class"} and {@code "inputs"} by {@code @Name}: constructed with the
 * smart service context and the secure credentials store, inputs set (an {@code @Input}'s
 * {@code defaultValue} when not given), {@code run()}, then the {@code @Name} outputs read.
 * </ul>
 * Also read: {@code "user"} (the calling user, default "administrator"), {@code "credentials"} (see
 * {@link SecureCredentialsStoreInternal}), {@code "contentRoot"} (where the platform's documents
 * are kept, default target/documents) and {@code "documents"} ({@code {id: file}} documents the
 * platform already holds). JSON values become typed values: an object a dictionary, an array of
 * objects a list of dictionary, an array of text a list of text, another array a list of variant.
 * Typed values are printed as plain JSON.
 */
public final class PlatformJobs {

  private static final String DEFAULT_USER = "administrator";

  private PlatformJobs() {
  }

  /** Whether the job is of a kind run here. */
  public static boolean handles(final Map<String, Object> job) {
    return job.containsKey("function") || job.containsKey("smartService");
  }

  public static Map<String, Object> run(final Map<String, Object> job) {
    final Map<String, Object> output = new LinkedHashMap<String, Object>();
    final String step = job.containsKey("function") ? "function" : "smartService";
    output.put(step, job.get(step));
    try {
      if (job.containsKey("function")) {
        callFunction(job, output);
      } else {
        runSmartService(job, output);
      }
    } catch (InvocationTargetException e) {
      output.put("error", Output.exception(step, e.getCause()));
    } catch (ReflectiveOperationException | RuntimeException e) {
      output.put("error", Output.exception("job", e));
    }
    return output;
  }

  private static void callFunction(final Map<String, Object> job, final Map<String, Object> output)
      throws ReflectiveOperationException {
    final String[] name = ((String) job.get("function")).split("#");
    final Class<?> type = Class.forName(name[0]);
    Method function = null;
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name[1]) && method.isAnnotationPresent(Function.class)) {
        function = method;
      }
    }
    if (function == null) {
      throw new IllegalArgumentException("No @Function " + name[1] + " in " + name[0]);
    }
    final Object arguments = job.get("arguments");
    final java.lang.reflect.Parameter[] parameters = function.getParameters();
    final Object[] values = new Object[parameters.length];
    final List<String> given = new ArrayList<String>();
    int position = 0;
    for (int i = 0; i < parameters.length; i++) {
      final Parameter parameter = parameters[i].getAnnotation(Parameter.class);
      if (parameter == null) {
        values[i] = platformService(parameters[i].getType(), job);
        continue;
      }
      final String parameterName = parameters[i].getName();
      final boolean present;
      final Object value;
      if (arguments instanceof List) {
        final List<?> list = (List<?>) arguments;
        present = position < list.size();
        value = present ? list.get(position++) : null;
      } else {
        final Map<?, ?> map = arguments == null ? Collections.emptyMap() : (Map<?, ?>) arguments;
        present = map.containsKey(parameterName);
        value = map.get(parameterName);
        given.add(parameterName);
      }
      if (!present && parameter.required()) {
        throw new IllegalArgumentException("Missing required argument " + parameterName);
      }
      values[i] = present ? convert(value, parameters[i].getType()) : absent(parameters[i].getType());
    }
    if (arguments instanceof List ? ((List<?>) arguments).size() > position
        : arguments != null && !given.containsAll(((Map<?, ?>) arguments).keySet())) {
      throw new IllegalArgumentException("Too many arguments, or unknown names, for " + job.get("function"));
    }
    final Object result = function.invoke(type.getConstructor().newInstance(), values);
    if (result instanceof Writer) {
      try {
        ((Writer) result).execute();
        output.put("writer", "executed");
      } catch (RuntimeException e) {
        output.put("error", Output.exception("writer", e));
      }
    } else {
      output.put("result", plain(result));
    }
  }

  private static void runSmartService(final Map<String, Object> job, final Map<String, Object> output)
      throws ReflectiveOperationException {
    final Class<?> type = Class.forName((String) job.get("smartService"));
    Constructor<?> constructor = null;
    for (Constructor<?> candidate : type.getConstructors()) {
      if (constructor == null || candidate.getParameterCount() > constructor.getParameterCount()) {
        constructor = candidate;
      }
    }
    final Class<?>[] serviceTypes = constructor.getParameterTypes();
    final Object[] services = new Object[serviceTypes.length];
    for (int i = 0; i < services.length; i++) {
      services[i] = platformService(serviceTypes[i], job);
    }
    final Object smartService = constructor.newInstance(services);
    final List<String> order = type.isAnnotationPresent(Order.class)
        ? Arrays.asList(type.getAnnotation(Order.class).value()) : Collections.<String>emptyList();
    final Map<?, ?> inputs = job.get("inputs") == null ? Collections.emptyMap() : (Map<?, ?>) job.get("inputs");
    final Map<String, Method> setters = new LinkedHashMap<String, Method>();
    final Map<String, Method> getters = new LinkedHashMap<String, Method>();
    final List<Method> methods = new ArrayList<Method>(Arrays.asList(type.getMethods()));
    methods.sort((a, b) -> Integer.compare(rank(order, a), rank(order, b)));
    for (Method method : methods) {
      if (method.isAnnotationPresent(Input.class)) {
        setters.put(name(method), method);
      } else if (method.isAnnotationPresent(Name.class) && method.getParameterCount() == 0) {
        getters.put(name(method), method);
      }
    }
    if (!setters.keySet().containsAll(inputs.keySet())) {
      throw new IllegalArgumentException("Unknown inputs: the smart service takes " + setters.keySet());
    }
    for (Map.Entry<String, Method> setter : setters.entrySet()) {
      final Input input = setter.getValue().getAnnotation(Input.class);
      final Class<?> inputType = setter.getValue().getParameterTypes()[0];
      if (inputs.containsKey(setter.getKey())) {
        setter.getValue().invoke(smartService, convert(inputs.get(setter.getKey()), inputType));
      } else if (!input.defaultValue().isEmpty()) {
        setter.getValue().invoke(smartService, convert(input.defaultValue(), inputType));
      } else if (input.required() == Required.ALWAYS) {
        throw new IllegalArgumentException("Missing required input " + setter.getKey());
      }
    }
    type.getMethod("run").invoke(smartService);
    final Map<String, Object> outputs = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Method> getter : getters.entrySet()) {
      outputs.put(getter.getKey(), plain(getter.getValue().invoke(smartService)));
    }
    output.put("outputs", outputs);
  }

  private static String name(final Method method) {
    final Name name = method.getAnnotation(Name.class);
    if (name != null) {
      return name.value();
    }
    return method.getName().matches("set[A-Z].*")
        ? Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4) : method.getName();
  }

  private static int rank(final List<String> order, final Method method) {
    final int index = order.indexOf(name(method));
    return index < 0 ? order.size() : index;
  }

  /** What the platform hands in for an argument that the caller does not give. */
  private static Object platformService(final Class<?> type, final Map<String, Object> job) {
    final String user = (String) job.getOrDefault("user", DEFAULT_USER);
    if (type == ServiceContext.class) {
      return ServiceContextFactory.getServiceContext(user);
    } else if (type == SmartServiceContext.class) {
      return new SmartServiceContext(user);
    } else if (SecureCredentialsStore.class.isAssignableFrom(type)) {
      return new SecureCredentialsStoreInternal((Map<String, ?>) job.get("credentials"), user);
    } else if (type == ContentService.class) {
      final ContentService contentService =
          new ContentService(new File((String) job.getOrDefault("contentRoot", "target/documents")));
      final Map<?, ?> documents = (Map<?, ?>) job.getOrDefault("documents", Collections.emptyMap());
      for (Map.Entry<?, ?> document : documents.entrySet()) {
        contentService.registerDocument(Long.valueOf(document.getKey().toString()), new File(document.getValue().toString()));
      }
      return contentService;
    } else if (type == TypeService.class) {
      return new TypeService();
    }
    throw new IllegalArgumentException("The platform has nothing to hand in for " + type.getName());
  }

  private static Object absent(final Class<?> type) {
    return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
  }

  private static Object convert(final Object value, final Class<?> type) {
    if (type == TypedValue.class) {
      return typedValue(value);
    } else if (value == null) {
      return absent(type);
    } else if (type == String.class) {
      return String.valueOf(value);
    } else if (type == int.class || type == Integer.class) {
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    } else if (type == boolean.class || type == Boolean.class) {
      return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
    }
    throw new IllegalArgumentException("The platform cannot pass a value as " + type.getName());
  }

  @SuppressWarnings("unchecked")
  static TypedValue typedValue(final Object value) {
    if (value == null) {
      return new TypedValue(TalsatraTypeLong.NULL, null);
    } else if (value instanceof Map) {
      final LinkedHashMap<TypedValue, TypedValue> dictionary = new LinkedHashMap<TypedValue, TypedValue>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        dictionary.put(new TypedValue(TalsatraTypeLong.STRING, entry.getKey().toString()), typedValue(entry.getValue()));
      }
      return new TypedValue(TalsatraTypeLong.DICTIONARY, dictionary);
    } else if (value instanceof List) {
      final List<?> list = (List<?>) value;
      if (!list.isEmpty() && list.stream().allMatch(Map.class::isInstance)) {
        return new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY,
            list.stream().map(row -> typedValue(row).getValue()).toArray(LinkedHashMap[]::new));
      } else if (!list.isEmpty() && list.stream().allMatch(String.class::isInstance)) {
        return new TypedValue(TalsatraTypeLong.LIST_OF_STRING, list.toArray(new String[0]));
      }
      return new TypedValue(TalsatraTypeLong.LIST_OF_VARIANT, list.stream().map(PlatformJobs::typedValue).toArray(TypedValue[]::new));
    } else if (value instanceof Integer || value instanceof Long) {
      return new TypedValue(TalsatraTypeLong.INTEGER, ((Number) value).intValue());
    } else if (value instanceof Number) {
      return new TypedValue(TalsatraTypeLong.DOUBLE, ((Number) value).doubleValue());
    } else if (value instanceof Boolean) {
      return new TypedValue(TalsatraTypeLong.BOOLEAN, value);
    }
    return new TypedValue(TalsatraTypeLong.STRING, value.toString());
  }

  /** A typed value (or what it holds) as plain JSON values. */
  static Object plain(final Object value) {
    if (value instanceof TypedValue) {
      final TypedValue typedValue = (TypedValue) value;
      if (TalsatraTypeLong.BOOLEAN.equals(typedValue.getInstanceType()) && typedValue.getValue() instanceof Number) {
        return ((Number) typedValue.getValue()).longValue() != 0;
      }
      return plain(typedValue.getValue());
    } else if (value instanceof Map) {
      final Map<String, Object> map = new LinkedHashMap<String, Object>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        final Object key = entry.getKey() instanceof TypedValue ? ((TypedValue) entry.getKey()).getValue() : entry.getKey();
        map.put(String.valueOf(key), plain(entry.getValue()));
      }
      return map;
    } else if (value instanceof Object[]) {
      final List<Object> list = new ArrayList<Object>();
      for (Object item : (Object[]) value) {
        list.add(plain(item));
      }
      return list;
    } else if (value instanceof Date) {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) value);
    } else if (value instanceof BigDecimal) {
      return ((BigDecimal) value).doubleValue();
    } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value;
    }
    return String.valueOf(value);
  }
}
