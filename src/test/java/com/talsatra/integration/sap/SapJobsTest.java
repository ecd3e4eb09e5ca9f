package com.talsatra.integration.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import stubs.host.PluginHost;

/**
 * The SAP expression functions and smart service as the platform runs them, against the in-memory
 * SAP system of the JCo stand-in.
 */
public class SapJobsTest {

  public static final String CREDENTIALS = "\"credentials\": {\"SAP_TST\": {\"username\": \"TALSATRA\", \"password\": \"Init-Pass1\","
      + " \"users\": {\"jdoe\": {\"username\": \"JDOE\", \"password\": \"Jd-Secret7\"}}},"
      + " \"SAP_BAD\": {\"username\": \"TALSATRA\", \"password\": \"wrong\"}}";
  static final String FUNCTION = "com.talsatra.integration.sap.function.";
  static final String SYSTEM = "\"client\": \"800\", \"hostname\": \"sap.talsatra.test\", \"systemNumber\": \"00\"";

  @SuppressWarnings("unchecked")
  public static <T> T at(final Object value, final Object... path) {
    Object current = value;
    for (Object step : path) {
      current = step instanceof Integer ? ((List<?>) current).get((Integer) step) : ((Map<?, ?>) current).get(step);
    }
    return (T) current;
  }

  public static Map<String, Object> run(final String job) throws Exception {
    return PluginHost.run(new ObjectMapper().readValue(job, new TypeReference<LinkedHashMap<String, Object>>() { }));
  }

  static String writer(final String importParams) {
    return "{\"function\": \"" + FUNCTION + "SapInvokeWriter2#sapinvokewriter_talsatra_internal\", \"arguments\": {"
        + "\"externalSystemKey\": \"SAP_TST\", " + SYSTEM + ", \"selectedBapi\": \"STFC_CONNECTION\", \"importParams\": "
        + importParams + ", \"importTables\": {}, \"usePerUserCredentials\": false, \"commitTransaction\": true}, " + CREDENTIALS + "}";
  }

  @Test
  void bapiParametersListsInputsOutputsAndTables() throws Exception {
    final Map<String, Object> output = run("{\"function\": \"" + FUNCTION + "SapBapiParameters#sapbapiparameters_talsatra_internal\","
        + " \"arguments\": {\"externalSystemKey\": \"SAP_TST\", " + SYSTEM + ", \"selectedBapi\": \"STFC_STRUCTURE\","
        + " \"usePerUserCredentials\": false}, " + CREDENTIALS + "}");
    assertEquals("INT2", at(output, "result", "result", "inputs", 0, "type", "RFCINT2"));
    assertEquals("RESPTEXT", at(output, "result", "result", "outputs", 1, "name"));
    assertEquals("RFCTABLE", at(output, "result", "result", "tables", 0, "name"));
    assertEquals(Map.of("name", "RFCDATE", "type", "DATE"), at(output, "result", "result", "tables", 0, "columns", 9));
  }

  @Test
  void invokeReturnsTablesAndExportsWithoutPerUserFlag() throws Exception {
    final Map<String, Object> output = run("{\"function\": \"" + FUNCTION + "SapInvoke#sapinvoke_talsatra_internal\", \"arguments\":"
        + " [\"SAP_TST\", \"800\", \"sap.talsatra.test\", \"00\", \"stfc_structure\", {\"IMPORTSTRUCT\": {\"RFCINT4\": 42,"
        + " \"RFCDATE\": \"2024-05-01\", \"RFCDATA1\": \"in\"}}, {\"RFCTABLE\": [{\"RFCDATA1\": \"row\"}]}], " + CREDENTIALS + "}");
    assertEquals(true, at(output, "result", "success"));
    assertEquals(Integer.valueOf(42), at(output, "result", "result", 1, "ECHOSTRUCT", "ECHOSTRUCT", "RFCINT4"));
    assertEquals("2024-05-01T00:00:00", at(output, "result", "result", 1, "ECHOSTRUCT", "ECHOSTRUCT", "RFCDATE"));
    assertEquals("row", at(output, "result", "result", 0, "RFCTABLE", 0, "RFCDATA1"));
    assertEquals("in", at(output, "result", "result", 0, "RFCTABLE", 1, "RFCDATA1"));
  }

  @Test
  void writerRunsWithCommitAndThrowsOnFailure() throws Exception {
    assertEquals("executed", run(writer("{\"REQUTEXT\": \"x\"}")).get("writer"));
    final Map<String, Object> failed = run(writer("{\"REQUTEXT\": \"x\"}").replace("\"SAP_TST\", \"client", "\"SAP_BAD\", \"client"));
    assertTrue(at(failed, "error", "message").toString().contains("Name or password is incorrect"));
  }

  @Test
  void smartServiceCommitsByDefaultWithPerUserCredentials() throws Exception {
    final Map<String, Object> output = run("{\"smartService\": \"com.talsatra.integration.sap.smartnode.InvokeSapBapiSmartNode4\","
        + " \"user\": \"jdoe\", \"inputs\": {\"scsExternalSystemKey\": \"SAP_TST\", \"usePerUserCredentials\": true,"
        + " \"hostname\": \"sap.talsatra.test\", \"clientnumber\": \"800\", \"systemNumber\": \"00\", \"bapi\": \"STFC_CONNECTION\","
        + " \"importParameters\": {\"REQUTEXT\": \"hi\"}, \"tableParameters\": {}}, " + CREDENTIALS + "}");
    assertEquals(true, at(output, "outputs", "success"));
    assertEquals("hi", at(output, "outputs", "result", 1, "ECHOTEXT", "ECHOTEXT"));
    assertTrue(at(output, "outputs", "result", 1, "RESPTEXT", "RESPTEXT").toString().endsWith("Logon_Data: 800/JDOE/E"));
    assertEquals(null, (Object) at(output, "outputs", "error"));
  }

  @Test
  void failedCallsGiveTheErrorMap() throws Exception {
    final Map<String, Object> wrongPassword = run("{\"function\": \"" + FUNCTION + "SapInvoke#sapinvoke_talsatra_internal\","
        + " \"arguments\": [\"SAP_BAD\", \"800\", \"sap.talsatra.test\", \"00\", \"STFC_CONNECTION\", {}, {}, false], " + CREDENTIALS + "}");
    assertEquals(false, at(wrongPassword, "result", "success"));
    assertEquals("Could not connect", at(wrongPassword, "result", "error", "title"));
    assertEquals("Could not connect to external system [SAP_BAD] with the credentials stored for the system:"
        + " Name or password is incorrect (repeat logon)", at(wrongPassword, "result", "error", "message"));
    assertEquals(Map.of("category", 0, "namespace", 0, "detail", 1), at(wrongPassword, "result", "error", "code"));

    final Map<String, Object> unknown = run("{\"smartService\": \"com.talsatra.integration.sap.smartnode.InvokeSapBapiSmartNode4\","
        + " \"inputs\": {\"scsExternalSystemKey\": \"SAP_TST\", \"hostname\": \"sap.talsatra.test\", \"clientnumber\": \"800\","
        + " \"systemNumber\": \"00\", \"bapi\": \"Z_NO_SUCH_FUNCTION\", \"importParameters\": {}, \"tableParameters\": {}}, "
        + CREDENTIALS + "}");
    assertEquals(false, at(unknown, "outputs", "success"));
    assertEquals("Error calling invokeSapBapiSmartNode", at(unknown, "outputs", "error", "title"));
    assertEquals("Remote function not found: [Z_NO_SUCH_FUNCTION]", at(unknown, "outputs", "error", "message"));
  }

  @Test
  void templateIsReadAgainOnlyWhenASuppliedNameIsNotInIt() throws Exception {
    run(writer("{\"REQUTEXT\": \"a\"}"));
    final JCoRepository repository = JCoDestinationManager.getDestination("SAP_TST").getRepository();
    final JCoFunctionTemplate cached = repository.getFunctionTemplate("STFC_CONNECTION");
    run(writer("{\"REQUTEXT\": \"b\"}"));
    assertSame(cached, repository.getFunctionTemplate("STFC_CONNECTION"));
    final StringWriter cacheClearLog = new StringWriter();
    final Logger cacheClear = Logger.getLogger(SapJCoCacheClear.class);
    cacheClear.setLevel(Level.DEBUG);
    cacheClear.addAppender(new WriterAppender(new SimpleLayout(), cacheClearLog));
    final Map<String, Object> output = run(writer("{\"REQUTEXT\": \"c\", \"NOT_THERE\": \"d\"}"));
    assertNotSame(cached, repository.getFunctionTemplate("STFC_CONNECTION"));
    assertEquals("Field NOT_THERE not a member of INPUT", at(output, "error", "message"));
    for (int wait = 0; wait < 50 && cacheClearLog.toString().isEmpty(); wait++) {
      Thread.sleep(100);
    }
    cacheClear.removeAllAppenders();
    assertTrue(cacheClearLog.toString().contains("Updating BAPI template in JCo Cache"));
  }
}
