/*
 * Decodes robot listing responses as PojoResponse holding a List of Robot.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.talsatra.connectedsystems.rpa.v2.shared.model.Robot;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class RobotsMapper extends AbstractJsonMapper<List<Robot>> {


    @Override
    protected Type getType() {
        // The anonymous TypeToken keeps List<Robot> intact, so Gson builds Robot objects rather
        // than untyped maps.
        return new TypeToken<PojoResponse<List<Robot>>>(){}.getType();
    }
}
