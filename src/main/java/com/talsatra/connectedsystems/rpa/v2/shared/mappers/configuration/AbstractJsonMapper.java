/*
 * Decodes an HTTP response body as UTF-8 JSON into a PojoResponse, using Gson. Each subclass
 * supplies the full generic Type to decode into.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.HttpResponseMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.model.PojoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;

public abstract class AbstractJsonMapper<T> implements HttpResponseMapper<PojoResponse<T>> {


    private static final Gson GSON_MAPPER = new Gson();

    @Override
    public PojoResponse<T> map(HttpResponse in) throws IOException {

        InputStreamReader reader = new InputStreamReader(in.getEntity().getContent(), StandardCharsets.UTF_8);
        // Gson needs the complete parameterized Type here; a plain class would lose T to erasure,
        // so getType carries it.
        PojoResponse<T> mapResult = GSON_MAPPER.fromJson(reader, getType());
        return mapResult;
    }

    /**
     * Must return PojoResponse parameterized with this class's T, or the cast result will not
     * match the declared return type.
     */
    protected abstract Type getType();

}
