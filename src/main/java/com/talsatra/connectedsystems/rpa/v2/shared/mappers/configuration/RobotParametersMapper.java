/*
 * Decodes workflow-variable responses as PojoResponse of RetrieveWorkflowVariablesResult, for
 * reading a robot's parameters.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RetrieveWorkflowVariablesResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class RobotParametersMapper extends AbstractJsonMapper<RetrieveWorkflowVariablesResult> {


    @Override
    protected Type getType() {
        // The anonymous subclass keeps the full generic type at runtime, which Gson needs to build
        // the nested result.
        return new TypeToken<PojoResponse<RetrieveWorkflowVariablesResult>>() {
        }.getType();
    }
}
