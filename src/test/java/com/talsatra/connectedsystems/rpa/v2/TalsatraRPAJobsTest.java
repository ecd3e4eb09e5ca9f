/*
 * Runs the RPA connected system and its execute-robot and retrieve-result integrations through
 * PluginHost, using jobs written as JSON strings that are parsed into maps before each run. The
 * job helper decides the kind of run: with no integration it asks for a connection test, and with
 * one it adds the integration and its values, after which callers may append more job keys such as
 * "execute": false to get only the form. The field and choiceNames helpers search the output's
 * descriptor by field key, and retrieve chains a retrieve run onto a finished execute run through
 * the returned executionId.
 */
package com.talsatra.connectedsystems.rpa.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.host.PluginHost;

/**
 * The RPA jobs as the platform runs them, against the RPA server stand-in.
 */
@SuppressWarnings("unchecked")
class TalsatraRPAJobsTest {

  /**
   * The API key the RPA server accepts; other keys, such as rpa-wrong, are refused.
   */
  private static final String API_KEY = "rpa-6f0d2c1e-4b7a-4e59-9c3d-8a1b2e7f5d40";
  private static final String PACKAGE = "com.talsatra.connectedsystems.rpa.v2.templates.";
  private static final String EXECUTE = "TalsatraRPAExecuteRobotWithParamIntegration2";
  private static final String RETRIEVE = "TalsatraRPARetrieveExecutionResultIntegration2";
  private static final String INVOICE_ROBOT = "7d3e9a10-invoice";

  @TempDir
  Path folder;

  @Test
  void connectedSystemTestsTheApiKey() throws IOException {
    // A connection test with the accepted key succeeds with no errors, and a wrong key reports the
    // server's refusal code.
    assertEquals(Map.of("success", true, "errors", List.of()), run(job("true", API_KEY, null, "{}")).get("testConnection"));
    assertEquals(Map.of("success", false, "errors", List.of("The RPA server refused the call: INVALID_API_KEY")),
        run(job("true", "rpa-wrong", null, "{}")).get("testConnection"));

    // With canCreateConnectedSystem set to false and no key, the descriptor shows a cannotCreate
    // notice and the connection test fails with the not-enabled message.
    final Map<String, Object> blocked = run(job("false", null, null, "{}"));
    assertEquals("This connected system cannot be created on this environment.",
        field(blocked, "connectedSystem", "cannotCreate").get("value"));
    assertEquals(Map.of("success", false, "errors", List.of("Talsatra RPA connected systems are not enabled on this environment.")),
        blocked.get("testConnection"));
  }

  @Test
  void executeRobotThenRetrieveItsResult() throws IOException {
    final Path attachment = Files.writeString(folder.resolve("invoice.txt"), "hello invoice\n");
    // Keys that start with instructions/ are the robot's parameters, and the attachment is a
    // document map that points at the temporary file.
    final Map<String, Object> executed = run(job("true", API_KEY, EXECUTE, "{\"robot\": \"" + INVOICE_ROBOT + "\","
        + " \"node\": \"NODE-A\", \"description\": \"March\", \"priority\": \"HIGH\", \"instructions/customer\": \"ACME \\\"Corp\\\"\","
        + " \"instructions/quantity\": 3, \"instructions/unitPrice\": 12.5, \"instructions/express\": true,"
        + " \"instructions/currency\": \"USD\", \"instructions/attachment\": {\"document\": \"" + attachment + "\"}}"));

    // Robots and nodes appear here in name order, each node with its status in brackets, and
    // priorities run from Highest to Lowest.
    assertEquals(List.of("Backup Robot", "Invoice Robot"), choiceNames(executed, "robot"));
    assertEquals(List.of("Invoice Desk (online)", "Night Shift (busy)", "Old Laptop (offline)"), choiceNames(executed, "node"));
    assertEquals(List.of("Highest", "Higher", "High", "Normal", "Low", "Lower", "Lowest"), choiceNames(executed, "priority"));
    final Map<String, Object> result = retrieve(executed);
    assertEquals("COMPLETED", result.get("status"));
    // Variables come back as JSON text: strings are quoted with their inner quotes escaped,
    // numbers and booleans are bare, and the file is an object whose size of 14 is the byte count
    // of "hello invoice\n".
    assertEquals(Map.of("customer", "\"ACME \\\"Corp\\\"\"", "quantity", "3", "unitPrice", "12.5", "express", "true",
        "currency", "\"USD\"", "attachment", "{\"fileName\":\"invoice.txt\",\"size\":14}"), result.get("workflowVariables"));
  }

  @Test
  void parameterDefaultsAreSentWithTheirTypes() throws IOException {
    // Only customer and unitPrice are given, so quantity, express and currency must come from the
    // parameters' initial values and keep their types.
    final Map<String, Object> executed = run(job("true", API_KEY, EXECUTE, "{\"robot\": \"" + INVOICE_ROBOT + "\","
        + " \"instructions/customer\": \"Globex\", \"instructions/unitPrice\": 0.25}"));

    final Map<String, Object> variables = (Map<String, Object>) retrieve(executed).get("workflowVariables");
    assertEquals("1", variables.get("quantity"));
    assertEquals("false", variables.get("express"));
    assertEquals("\"EUR\"", variables.get("currency"));
  }

  @Test
  void unsupportedParameterTypesAreNamedInTheInstructions() throws IOException {
    // The brace closes integrationValues after the robot, so "execute": false becomes a job key
    // and only the form is built.
    final Map<String, Object> form = run(job("true", API_KEY, EXECUTE, "{\"robot\": \"2b8c4f61-backup\"}, \"execute\": false"));

    assertEquals("Some parameters have a type that cannot be set here and are not shown.",
        field(form, "integration", "instructions").get("instructionText"));
    assertEquals(Collections.singletonMap("folder", null), field(form, "integration", "instructions").get("value"));
  }

  @Test
  void aWrongKeyLeavesNoRobotToChoose() throws IOException {
    // With a refused key the robot list cannot load, so the form shows robotError instead.
    final Map<String, Object> form = run(job("true", "rpa-wrong", EXECUTE, "{}, \"execute\": false"));

    assertEquals("The robots could not be loaded. Check the connected system and the RPA server.",
        field(form, "integration", "robotError").get("value"));
  }

  @Test
  void aRefusedCallIsAnError() throws IOException {
    // The server knows no execution with this ID, so the retrieve call is refused.
    final Map<String, Object> execute = (Map<String, Object>) run(job("true", API_KEY, RETRIEVE,
        "{\"executionId\": \"Invoice Robot#999\"}")).get("execute");

    assertFalse((Boolean) execute.get("success"));
    assertEquals(Map.of("title", "The RPA server refused the call: EXECUTION_NOT_FOUND",
        "message", "The RPA server answered with the invocation result EXECUTION_NOT_FOUND.",
        "detail", "Check the API key of the connected system and the values sent."), execute.get("error"));
  }

  /**
   * A valid ID is a robot name, in any case and with punctuation allowed, followed by # and digits
   * only; a dash instead of #, an empty name or trailing letters make it invalid.
   */
  @ParameterizedTest
  @CsvSource({"Invoice Robot#15, true", "'Run (v2), [a]_b.c-d#7', true", "invoice robot#1, true", "Invoice Robot-1, false",
      "#15, false", "Run#15a, false"})
  void executionIdsMustNameARobotAndANumber(final String executionId, final boolean valid) throws IOException {
    // Validation shows as errors on the executionId field of the form, so no execute run is
    // needed.
    final Map<String, Object> form = run(job("true", API_KEY, RETRIEVE, "{\"executionId\": \"" + executionId + "\"}, \"execute\": false"));

    assertEquals(valid, ((List<?>) field(form, "integration", "executionId").get("errors")).isEmpty());
  }

  private Map<String, Object> retrieve(final Map<String, Object> executed) throws IOException {
    final Map<String, Object> execute = (Map<String, Object>) executed.get("execute");
    assertTrue((Boolean) execute.get("success"), String.valueOf(execute));
    final Object executionId = ((Map<String, Object>) execute.get("result")).get("executionId");
    final Map<String, Object> retrieved = (Map<String, Object>) run(job("true", API_KEY, RETRIEVE,
        "{\"executionId\": \"" + executionId + "\"}")).get("execute");
    assertTrue((Boolean) retrieved.get("success"), String.valueOf(retrieved));
    return (Map<String, Object>) retrieved.get("result");
  }

  /**
   * @param integrationValues the integration's values, and after them any more keys of the job
   */
  private static String job(final String canCreate, final String apiKey, final String integration, final String integrationValues) {
    // Values are concatenated without escaping; testConnection is true exactly when no integration
    // is given, and connectedSystemValues is left out when apiKey is null.
    return "{\"connectedSystem\": \"" + PACKAGE + "TalsatraRPAConnectedSystem\", \"pluginProperties\": {\"rpa.internal.addr\":"
        + " \"https://rpa.talsatra.test\", \"canCreateConnectedSystem\": \"" + canCreate + "\"}, \"testConnection\": "
        + (integration == null) + (apiKey == null ? "" : ", \"connectedSystemValues\": {\"apiKey\": \"" + apiKey + "\"}")
        + (integration == null ? "" : ", \"integration\": \"" + PACKAGE + integration + "\", \"integrationValues\": "
        + integrationValues) + "}";
  }

  private static Map<String, Object> run(final String job) throws IOException {
    // The LinkedHashMap keeps the job's keys in the order they are written.
    final Map<String, Object> output = PluginHost.run(new ObjectMapper().readValue(job, new TypeReference<LinkedHashMap<String, Object>>() { }));
    assertFalse(output.containsKey("error"), String.valueOf(output.get("error")));
    return output;
  }

  private static Map<String, Object> field(final Map<String, Object> output, final String template, final String key) {
    final Map<String, Object> descriptor = (Map<String, Object>) ((Map<String, Object>) output.get(template)).get("descriptor");
    // Takes the first field with the key and fails with the whole descriptor in the message when
    // no field matches.
    return ((List<Map<String, Object>>) descriptor.get("fields")).stream().filter(f -> key.equals(f.get("key"))).findFirst()
        .orElseThrow(() -> new AssertionError("No field " + key + " in " + descriptor));
  }

  private static List<Object> choiceNames(final Map<String, Object> output, final String key) {
    return ((List<Map<String, Object>>) field(output, "integration", key).get("choices")).stream().map(c -> c.get("name"))
        .collect(Collectors.toList());
  }
}
