/*
 * For a successful call, rebuilds result.workflowVariables as a map from variable name to an
 * RpaValueType made from that variable's JSON text, and returns it together with result.result as
 * status. Failed calls, and calls with no result, return the whole body as a map.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution;

import com.talsatra.connectedsystems.templateframework.sdk.RpaValueType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class RetrieveExecutionResultsHttpResponseAdapter extends HttpResponseAdapter {
  private static final String RESULT_KEY = "result";
  private static final String STATUS_KEY = "status";
  private static final String WORKFLOW_VARIABLES_KEY = "workflowVariables";
  private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();

  @Override
  protected Map<String, Object> adaptResponseMap(JsonObject jsonMap) {
    if(!"OK".equals(jsonMap.get(INVOCATION_RESULT_KEY).getAsString())) {
      return new Gson().fromJson(jsonMap, MAP_TYPE);
    }

    // A missing or null result returns the raw response, and a non-object one throws
    // IllegalStateException.
    final JsonElement resultElement = jsonMap.get(RESULT_KEY);
    if(resultElement == null || resultElement.isJsonNull()) {
      return new Gson().fromJson(jsonMap, MAP_TYPE);
    }
    final JsonObject result = resultElement.getAsJsonObject();

    // workflowVariables must be a JSON object keyed by variable name; if the key is missing, this
    // throws NullPointerException.
    final JsonObject workflowVariables = result.get(WORKFLOW_VARIABLES_KEY).getAsJsonObject();
    final Map<String, Object> resultMap = Maps.newHashMap();
    for(Map.Entry<String, JsonElement> entry: workflowVariables.entrySet()) {
      final String workflowVariableName = entry.getKey();
      final JsonElement rpaValue = entry.getValue();
      // Each value is passed on as compact JSON text, so {"#t": "integer", "#v": 3} arrives as
      // {"#t":"integer","#v":3}.
      final RpaValueType rpaValueType = new RpaValueType(rpaValue.toString());
      resultMap.put(workflowVariableName, rpaValueType);
    }
    // Status is read from a second result key nested inside the outer result object, so the
    // payload path is result.result.
    return ImmutableMap.of(STATUS_KEY, result.get(RESULT_KEY).getAsString(), WORKFLOW_VARIABLES_KEY, resultMap);
  }
}
