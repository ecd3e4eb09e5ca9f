package com.talsatra.invocation.interfaces;

import java.util.Map;

/**
 * Describes the request of an invocation for the designer's diagnostic.
 */
public interface RequestDetailsProvider {

  Map<String, Object> getRequestDetails();
}
