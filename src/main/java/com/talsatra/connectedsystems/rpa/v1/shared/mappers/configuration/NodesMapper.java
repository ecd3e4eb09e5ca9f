/*
 * Supplies the Gson target type, so the inherited JSON mapping reads a response body as a
 * PojoResponse wrapping a single NodeResult.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.model.NodeResult;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A mapper for getting out {@link NodeResult}s
 */
public class NodesMapper extends AbstractJsonMapper<NodeResult> {

  @Override
  protected Type getType() {
    // An anonymous TypeToken subclass keeps the generic argument at runtime, which a plain class
    // literal would lose to erasure.
    return new TypeToken<PojoResponse<NodeResult>>(){}.getType();
  }

}
