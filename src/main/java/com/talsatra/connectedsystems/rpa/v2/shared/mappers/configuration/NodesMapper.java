/*
 * Decodes node query responses as PojoResponse of NodeResult.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.model.NodeResult;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class NodesMapper extends AbstractJsonMapper<NodeResult> {
    @Override
    protected Type getType() {
        // The anonymous TypeToken subclass keeps the generic argument NodeResult at runtime for
        // Gson.
        return new TypeToken<PojoResponse<NodeResult>>() {}.getType();
    }
}
