package com.talsatra.integration.sap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.integration.sap.SapConnection;
import com.talsatra.integration.sap.SapIntegrationHandler;
import com.talsatra.integration.sap.SapJobsTest;
import com.appiancorp.suiteapi.type.TypedValue;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoStructure;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the SAP calls rest on: which connection properties are accepted, and how JCo values
 * become typed values.
 */
class SapRulesTest {

  private static String invoke(final String connectionProperties) {
    return "{\"function\": \"com.talsatra.integration.sap.function.SapInvoke#sapinvoke_talsatra_internal\", \"arguments\":"
        + " [\"SAP_TST\", \"800\", \"sap.talsatra.test\", \"00\", \"STFC_CONNECTION\", {\"REQUTEXT\": \"p\"}, {}, false, "
        + connectionProperties + "], " + SapJobsTest.CREDENTIALS + "}";
  }

  @Test
  void connectionPropertyKeysMustBeJcoPropertiesInCamelCase() throws Exception {
    assertEquals("jco.client.mshost", SAPProviderInfoUtils.transformKeyToConnectionProperty("jcoClientMshost"));
    assertEquals("jco.destination.pool_capacity",
        SAPProviderInfoUtils.transformKeyToConnectionProperty("jcoDestinationPool_capacity"));
    assertEquals("jcoclientlang", SAPProviderInfoUtils.transformKeyToConnectionProperty("JcoClientLang"));

    final Map<String, Object> accepted = SapJobsTest.run(invoke("{\"jcoDestinationPeak_limit\": \"20\", \"jcoClientTrace\": \"\"}"));
    assertEquals(true, SapJobsTest.at(accepted, "result", "success"));

    final Map<String, Object> refused = SapJobsTest.run(invoke("{\"jcoClientLang\": \"de\", \"jcoClientNoSuchKey\": \"x\", \"JcoClientLang\": \"de\"}"));
    assertEquals("Error calling setProviderInfo", SapJobsTest.at(refused, "result", "error", "title"));
    final String message = SapJobsTest.at(refused, "result", "error", "message");
    assertTrue(message.startsWith("The connectionProperties parameter contained an invalid property name: ["), message);
    assertTrue(message.contains("jco.client.no.such.key") && message.contains("jcoclientlang") && !message.contains("jco.client.lang"), message);

    final Map<String, Object> notADictionary = SapJobsTest.run(invoke("\"jcoClientLang\""));
    assertEquals("the connectionProperties parameter was not a dictionary", SapJobsTest.at(notADictionary, "result", "error", "message"));
  }

  @Test
  void eachSapRouterHopIsResolvedInItsOwnPlace() {
    assertEquals("/H/localhost.invalid/S/3299/H/127.0.0.1/S/3299",
        SapFunctionUtils.resolveHostInSAPRouterString("/H/localhost.invalid/S/3299/H/localhost/S/3299"));
  }

  @Test
  void jcoValuesBecomeTypedValues() throws Exception {
    final SapConnection connection = new SapConnection("TALSATRA", "Init-Pass1", "administrator", "800", "sap.talsatra.test", "00",
        "SAP_TYPES", false, null);
    final JCoStructure structure = SapIntegrationHandler.createFunction("STFC_STRUCTURE", SapIntegrationHandler.connect(connection))
        .getImportParameterList().getStructure("IMPORTSTRUCT");
    structure.setValue("RFCFLOAT", 2.5);
    structure.setValue("RFCINT1", 200);
    structure.setValue("RFCINT2", "-5");
    structure.setValue("RFCCHAR1", "Z");
    structure.setValue("RFCDATE", "20240229");
    structure.setValue("RFCHEX3", "0a0b0c");
    final Map<String, TypedValue> converted = new HashMap<String, TypedValue>();
    for (JCoField field : structure) {
      converted.put(field.getName(), SapTypeUtil.getTypedValueFromJCoField(field));
    }
    assertEquals(new TypedValue(2L, 2.5), converted.get("RFCFLOAT"));
    assertEquals(new TypedValue(1L, 200), converted.get("RFCINT1"));
    assertEquals(new TypedValue(1L, -5), converted.get("RFCINT2"));
    assertEquals(new TypedValue(1L, 0), converted.get("RFCINT4"));
    assertEquals(new TypedValue(3L, "Z"), converted.get("RFCCHAR1"));
    assertEquals(new TypedValue(7L, java.sql.Date.valueOf("2024-02-29")), converted.get("RFCDATE"));
    assertEquals(new TypedValue(7L, null), converted.get("RFCTIME"));
    assertEquals(new TypedValue(57L, null), converted.get("RFCHEX3"));
  }
}
