/*
 * Reduces a robot-execution response to a single executionId entry taken from
 * result.robotExecutionId, and returns the whole body as a map whenever the call did not succeed
 * or carries no result object.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class ExecuteRobotHttpResponseAdapter extends HttpResponseAdapter {
  private static final String EXECUTION_ID_KEY = "executionId";
  private static final String RESULT_KEY = "result";
  private static final String ROBOT_EXECUTION_ID_KEY = "robotExecutionId";
  private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();

  @Override
  protected Map<String, Object> adaptResponseMap(JsonObject rawResponseMap) {
    // invocationResult must be present; any value other than OK keeps the full error body.
    if(!"OK".equals(rawResponseMap.get(INVOCATION_RESULT_KEY).getAsString())) {
      return new Gson().fromJson(rawResponseMap, MAP_TYPE);
    }

    final JsonElement result = rawResponseMap.get(RESULT_KEY);
    if(result == null || result.isJsonNull() || !result.isJsonObject()) {
      return new Gson().fromJson(rawResponseMap, MAP_TYPE);
    }

    // A result object without robotExecutionId fails here with NullPointerException.
    final String executionId = result.getAsJsonObject().get(ROBOT_EXECUTION_ID_KEY).getAsString();
    return ImmutableMap.of(EXECUTION_ID_KEY, executionId);
  }
}
