/*
 * Returns the adapted map as the success output, for example a single executionId entry for robot
 * runs, or status plus workflowVariables for results.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers.execution;

import com.talsatra.connectedsystems.rpa.v2.shared.contracts.AdaptedHttpResponse;
import com.talsatra.invocation.interfaces.SuccessMapper;

import java.util.Map;

public class TalsatraRPASuccessMapper implements SuccessMapper<AdaptedHttpResponse> {
   @Override
   public Map<String, Object> map(AdaptedHttpResponse adaptedHttpResponse) {
      return adaptedHttpResponse.getResponseAsMap();
   }
}
