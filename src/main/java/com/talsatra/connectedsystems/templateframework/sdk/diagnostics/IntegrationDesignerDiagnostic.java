package com.talsatra.connectedsystems.templateframework.sdk.diagnostics;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

import java.util.HashMap;
import java.util.Map;

/**
 * What Integration Designer shows about one execution: the request, the response, the execution
 * time in milliseconds and the error, under the keys "request", "response", "executionTime" and
 * "error".
 */
public final class IntegrationDesignerDiagnostic {

  private final Map<String, Object> data;

  private IntegrationDesignerDiagnostic(final Map<String, Object> data) {
    this.data = data;
  }

  public static IntegrationDesignerDiagnosticBuilder builder() {
    return new IntegrationDesignerDiagnosticBuilder();
  }

  /**
   * @return the diagnostic's entries; the map may be changed
   */
  public Map<String, Object> getData() {
    return data;
  }

  /**
   * This class is used to create a new {@link IntegrationDesignerDiagnostic}.
   */
  public static final class IntegrationDesignerDiagnosticBuilder {

    private final Map<String, Object> data = new HashMap<>();

    private IntegrationDesignerDiagnosticBuilder() {
    }

    public IntegrationDesignerDiagnosticBuilder addRequestDiagnostic(final Map<String, Object> request) {
      data.put("request", request);
      return this;
    }

    public IntegrationDesignerDiagnosticBuilder addResponseDiagnostic(final Map<String, Object> response) {
      data.put("response", response);
      return this;
    }

    public IntegrationDesignerDiagnosticBuilder addExecutionTimeDiagnostic(final long executionTime) {
      data.put("executionTime", executionTime);
      return this;
    }

    /**
     * Records the error as a map of errorTitle, errorMessage and errorDetail.
     */
    public IntegrationDesignerDiagnosticBuilder addErrorDiagnostic(final IntegrationError error) {
      final Map<String, Object> errorMap = new HashMap<>();
      errorMap.put("errorTitle", error.getTitle());
      errorMap.put("errorMessage", error.getMessage());
      errorMap.put("errorDetail", error.getDetail());
      data.put("error", errorMap);
      return this;
    }

    public IntegrationDesignerDiagnostic build() {
      return new IntegrationDesignerDiagnostic(new HashMap<>(data));
    }
  }
}
