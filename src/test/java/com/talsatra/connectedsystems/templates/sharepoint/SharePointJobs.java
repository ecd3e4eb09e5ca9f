package com.talsatra.connectedsystems.templates.sharepoint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import stubs.host.PluginHost;

/**
 * SharePoint jobs as the platform runs them, against the stand-ins: the connected systems'
 * values, the jobs, and reading their output.
 */
@SuppressWarnings("unchecked")
final class SharePointJobs {

  static final String SITE = "https://contoso.sharepoint.com";
  static final String TENANT = "2e4b8d61-3f7a-4c05-9e12-b6a0d9c4f378";
  static final String APPLICATION = "c81f4e27-6d3a-4b90-8e5c-1a7f2d9b6e04";
  static final String SECRET = "Kq8~talsatra.stand-in.secret";
  static final String THUMBPRINT = "339F48B5FA33A20EA513F76B4252E6F1B3A3C043";
  static final String KEY_PASSWORD = "talsatra-key-pass";

  static final String CLIENT_SECRET = SharePointClientCredentialsConnectedSystem.class.getName();
  static final String CERTIFICATE = SharePointCertificateCredentialsConnectedSystem.class.getName();
  static final String OAUTH = SharePointOAuthConnectedSystem.class.getName();

  private SharePointJobs() {
  }

  /**
   * @return key, value, key, value... in that order
   */
  static Map<String, Object> values(final Object... keysAndValues) {
    final Map<String, Object> values = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      values.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return values;
  }

  static Map<String, Object> clientSecret() {
    return values("instanceUrl", SITE, "applicationId", APPLICATION, "clientSecret", SECRET, "directoryId", TENANT);
  }

  /**
   * @param keyFile the PEM file in stubs/keys, such as "app-key.pem"
   * @param password its password, or null
   */
  static Map<String, Object> certificate(final String keyFile, final String password) {
    final Map<String, Object> values = values("instanceUrl", SITE, "applicationId", APPLICATION, "directoryId", TENANT,
        "privateKey", key(keyFile), "thumbprint", THUMBPRINT);
    if (password != null) {
      values.put("password", password);
    }
    return values;
  }

  static Map<String, Object> oauth() {
    return values("instanceUrl", SITE, "applicationId", APPLICATION, "directoryId", TENANT, "clientSecret", SECRET);
  }

  static String key(final String keyFile) {
    try (InputStream in = SharePointJobs.class.getClassLoader().getResourceAsStream("stubs/keys/" + keyFile)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @param integration the simple name of an integration template, or null for none
   * @param integrationValues key, value, key, value...
   */
  static Map<String, Object> job(final String connectedSystem, final Map<String, Object> connectedSystemValues,
                                 final String integration, final Object... integrationValues) {
    final Map<String, Object> job = values("connectedSystem", connectedSystem, "connectedSystemValues",
        connectedSystemValues);
    if (integration != null) {
      job.put("integration", "com.talsatra.connectedsystems.templates.sharepoint.integrations." + integration);
      job.put("integrationValues", values(integrationValues));
    }
    return job;
  }

  static Map<String, Object> run(final Map<String, Object> job) {
    final Map<String, Object> output = PluginHost.run(job);
    assertFalse(output.containsKey("error"), String.valueOf(output.get("error")));
    return output;
  }

  static Map<String, Object> execute(final Map<String, Object> job) {
    return (Map<String, Object>) run(job).get("execute");
  }

  /**
   * @return the execution's result, which must be a success
   */
  static Map<String, Object> succeeded(final Map<String, Object> job) {
    final Map<String, Object> execute = execute(job);
    assertTrue((Boolean) execute.get("success"), String.valueOf(execute));
    return (Map<String, Object>) execute.get("result");
  }

  static Map<String, Object> error(final Map<String, Object> job) {
    final Map<String, Object> execute = execute(job);
    assertFalse((Boolean) execute.get("success"), String.valueOf(execute));
    return (Map<String, Object>) execute.get("error");
  }

  static Map<String, Object> testConnection(final String connectedSystem, final Map<String, Object> values) {
    final Map<String, Object> job = job(connectedSystem, values, null);
    job.put("testConnection", true);
    return (Map<String, Object>) run(job).get("testConnection");
  }

  /**
   * @param path keys into nested maps, such as "d", "ListItemAllFields", "Title"
   */
  static <T> T at(final Map<String, Object> map, final String... path) {
    Object value = map;
    for (final String key : path) {
      value = ((Map<String, Object>) value).get(key);
    }
    return (T) value;
  }

  /**
   * @return the names of a verbose collection in the result, such as d.Folders.results
   */
  static List<Object> names(final Map<String, Object> result, final String collection) {
    return SharePointJobs.<List<Map<String, Object>>>at(result, "d", collection, "results").stream()
        .map(item -> item.get("Name")).collect(Collectors.toList());
  }

  /**
   * @return a name no other job has used
   */
  static String unique(final String prefix) {
    return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
  }
}
