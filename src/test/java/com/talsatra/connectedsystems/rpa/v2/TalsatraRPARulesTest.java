/*
 * Unit-tests the RPA mappers without the platform: ParameterPropDescriptorMapper turns each robot
 * parameter type into a form field or into none, ExecutableParameterMapper turns form values into
 * typed JSON strings, TalsatraRPAExceptionMapper turns a status failure into execution and
 * designer errors, and RetrieveExecutionResultsHttpResponseAdapter reads a JSON answer into a map.
 * The helpers build parameters named p with a given type and initial value, and property states of
 * a given system type.
 */
package com.talsatra.connectedsystems.rpa.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.exceptions.HttpStatusCodeException;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.TalsatraRPAExceptionMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration.ParameterPropDescriptorMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.ExecutableParameterMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution.RetrieveExecutionResultsHttpResponseAdapter;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PrimitiveVariableType;
import com.talsatra.connectedsystems.rpa.v2.shared.model.WorkflowParameter;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

/**
 * How robot parameters become form fields and executable values, how answers are read, and how
 * failures become errors.
 */
class TalsatraRPARulesTest {

  private final ParameterPropDescriptorMapper fieldMapper = new ParameterPropDescriptorMapper();

  @Test
  void eachParameterTypeGetsItsField() {
    assertEquals(SystemType.STRING, fieldType(PrimitiveVariableType.STRING, null));
    // Each primitive type maps to the matching system type, and FILE becomes a document field.
    assertEquals(SystemType.INTEGER, fieldType(PrimitiveVariableType.INTEGER, "1"));
    assertEquals(SystemType.DOUBLE, fieldType(PrimitiveVariableType.DOUBLE, null));
    assertEquals(SystemType.BOOLEAN, fieldType(PrimitiveVariableType.BOOLEAN, "false"));
    assertEquals(SystemType.DOCUMENT, fieldType(PrimitiveVariableType.FILE, null));
    // A COMBO's initial value is a comma-separated list that becomes the field's choices.
    final TextPropertyDescriptor combo = (TextPropertyDescriptor) field(PrimitiveVariableType.COMBO, "EUR,USD").get();
    assertEquals(List.of("EUR", "USD"), combo.getChoices().stream().map(Choice::getValue).collect(Collectors.toList()));

    // An empty COMBO list or a PASSWORD parameter gives no field at all.
    assertFalse(field(PrimitiveVariableType.COMBO, "").isPresent());
    assertFalse(field(PrimitiveVariableType.PASSWORD, null).isPresent());
  }

  @Test
  void eachValueIsSentAsTypedJson() throws IOException {
    final Locale locale = Locale.getDefault();
    // The German default locale uses a comma as its decimal separator, so this shows that decimals
    // are written with a point whatever the default; the finally block restores the locale even if
    // map throws.
    Locale.setDefault(Locale.GERMANY);
    final Map<String, PropertyState> values = new LinkedHashMap<>();
    values.put("s", state(SystemType.STRING, "he said \"hi\""));
    values.put("n", state(SystemType.STRING, null));
    values.put("i", state(SystemType.INTEGER, 7));
    values.put("d", state(SystemType.DOUBLE, 1.5));
    values.put("b", state(SystemType.BOOLEAN, true));
    values.put("f", state(SystemType.DOCUMENT, new Document(1, new ByteArrayInputStream("pdf".getBytes(StandardCharsets.UTF_8)),
        "pdf", "a.pdf", 3, null)));
    final List<Map<String, String>> sent;
    try {
      sent = new ExecutableParameterMapper().map(values);
    } finally {
      Locale.setDefault(locale);
    }

    // Each value is a JSON object with #t for the type and #v for the value: strings are escaped,
    // null stays null, doubles get six decimals (1.5 becomes 1.500000), and a document goes out as
    // a string with its file name beside it in fileNameValue.
    assertEquals(List.of(Map.of("name", "s", "value", "{\"#t\": \"string\", \"#v\": \"he said \\\"hi\\\"\"}"),
        Map.of("name", "n", "value", "{\"#t\": \"string\", \"#v\": null}"),
        Map.of("name", "i", "value", "{\"#t\": \"integer\", \"#v\": 7}"),
        Map.of("name", "d", "value", "{\"#t\": \"decimal\", \"#v\": 1.500000}"),
        Map.of("name", "b", "value", "{\"#t\": \"boolean\", \"#v\": true}"),
        Map.of("name", "f", "value", "{\"#t\": \"string\", \"#v\": \"cGRm\"}", "fileNameValue", "a.pdf")), sent);
  }

  @Test
  void aFailedCallIsMappedToItsError() {
    final TalsatraRPAExceptionMapper mapper = new TalsatraRPAExceptionMapper(TalsatraRPALocalizer.createInstance(Locale.US),
        TalsatraRPALocalizer.createInstance(Locale.US), null);

    // One exception yields both errors, and the status appears in the execution error's title and
    // in the designer error's message.
    final ErrorTuple<IntegrationError> status = mapper.mapException(new HttpStatusCodeException(503));
    assertEquals("The RPA server answered with status 503", status.getExecutionError().getTitle());
    assertEquals("The request failed with HTTP status 503.", status.getDesignerError().getMessage());
  }

  @Test
  void anExecutionResultWithoutResultIsShownAsReceived() throws IOException {
    final BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    // A null result must stay in the map as a key with a null value instead of being dropped.
    response.setEntity(new StringEntity("{\"invocationResult\":\"OK\",\"result\":null}", ContentType.APPLICATION_JSON));

    final PojoResponse<AdaptedHttpResponse> adapted = new RetrieveExecutionResultsHttpResponseAdapter().map(response);
    final Map<String, Object> shown = adapted.getResult().getResponseAsMap();
    assertEquals("OK", shown.get("invocationResult"));
    // containsKey tells a null value apart from a missing key, which get alone cannot do.
    assertTrue(shown.containsKey("result") && shown.get("result") == null);
  }

  private Optional<PropertyDescriptor> field(final PrimitiveVariableType type, final String initialValue) {
    return fieldMapper.map(new WorkflowParameter("p", "a parameter", type, initialValue, true));
  }

  private SystemType fieldType(final PrimitiveVariableType type, final String initialValue) {
    // This unwraps the Optional, so calling it for a type that has no field throws
    // NoSuchElementException.
    return field(type, initialValue).get().getTypeRef().toSystemType();
  }

  private static PropertyState state(final SystemType type, final Object value) {
    // Pairs the value with a type reference built from the system type, as a form would hold it.
    return new PropertyState(TypeReference.from(type), value);
  }
}
