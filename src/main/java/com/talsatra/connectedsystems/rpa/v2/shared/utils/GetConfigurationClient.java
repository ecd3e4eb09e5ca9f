/*
 * Client that keeps successful responses as they are and turns a failed one into a plain error
 * response. The error fields come from the diagnostic data.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.utils;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ExecutorFactory;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.util.Map;

public class GetConfigurationClient<TInput, TOutput> extends AbstractClient<TInput, TOutput> {

	public GetConfigurationClient(ExecutorFactory<TInput, TOutput> executorFactory) {
		super(executorFactory);
	}

	@Override
	protected IntegrationResponse postProcess(IntegrationResponse response) {
		if (response.isSuccess()) {
			return response;
		}
		// Expects the failed response to carry a diagnostic whose data may hold an "error" map
		// with errorTitle, errorMessage and errorDetail entries.
		Map<String, Object> data = response.getIntegrationDesignerDiagnostic().getData();
		Map<String, Object> errorMap = (Map<String, Object>) data.get("error");
		IntegrationError.IntegrationErrorBuilder builder = IntegrationError.builder();
		// Without that map the error is built with no title, message or detail. The new response
		// carries only this error and does not copy the diagnostic.
		if (errorMap != null) {
			builder = builder
						   .title((String) errorMap.get("errorTitle"))
						   .message((String) errorMap.get("errorMessage"))
						   .detail((String) errorMap.get("errorDetail"));
		}
		return IntegrationResponse.forError(builder.build()).build();
	}
}
