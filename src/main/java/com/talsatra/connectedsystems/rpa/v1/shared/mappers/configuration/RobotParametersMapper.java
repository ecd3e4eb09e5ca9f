/*
 * Supplies the Gson target type, so the inherited JSON mapping reads a response body as a
 * PojoResponse wrapping a list of Parameter objects.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.model.Parameter;
import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A mapper for getting out {@link Parameter}s
 */
public class RobotParametersMapper extends AbstractJsonMapper<List<Parameter>> {

  @Override
  protected Type getType() {
    // The anonymous TypeToken keeps the nested List element type, which erasure would otherwise
    // drop.
    return new TypeToken<PojoResponse<List<Parameter>>>(){}.getType();
  }

}
