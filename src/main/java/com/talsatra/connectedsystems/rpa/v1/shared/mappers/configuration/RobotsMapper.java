/*
 * Supplies the Gson target type, so the inherited mapping reads a body as a PojoResponse holding a
 * list of Robot objects.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Robot;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A mapper for getting out {@link Robot}s 
 */
public class RobotsMapper extends AbstractJsonMapper<List<Robot>> {

  @Override
  protected Type getType() {
    // Capturing the full nested type lets Gson build Robot instances instead of generic maps.
    return new TypeToken<PojoResponse<List<Robot>>>(){}.getType();
  }

}
