/*
 * Reads a JSON response body as UTF-8 and returns its invocationResult string, failing with an
 * IOException when that value is absent or empty.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.parsers;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.Parser;
import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;

public class AuthParser implements Parser<String> {

	private static final Type TOKEN_TYPE = new TypeToken<AccessToken>() {}.getType();

	@Override
	public String parse(HttpEntity entity) throws IOException {
		Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
		// Gson returns null for an empty body, which the null check below turns into the same
		// IOException as a missing field.
		AccessToken token = jsonParser().fromJson(reader, TOKEN_TYPE);
		if (token != null && !Strings.isNullOrEmpty(token.invocationResult)) {
			return token.invocationResult;
		} else {
			throw new IOException("invocation result field not found!");
		}
	}

	/**
	 * Gson fills the field by matching the JSON key invocationResult.
	 */
	private static class AccessToken {
		String invocationResult;
	}
}
