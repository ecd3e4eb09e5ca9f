package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a complete response to an {@link IntegrationTemplate} execution.
 */
public final class IntegrationResponse {

  private final boolean success;
  private final Map<String, Object> result;
  private final Map<String, Object> metadata;
  private final IntegrationError error;
  private final IntegrationDesignerDiagnostic integrationDesignerDiagnostic;

  /**
   * The maps are stored as passed. Read-only wrapping happens only when a builder is made from an
   * existing response.
   */
  private IntegrationResponse(
      final boolean success,
      final Map<String, Object> result,
      final Map<String, Object> metadata,
      final IntegrationError error,
      final IntegrationDesignerDiagnostic integrationDesignerDiagnostic
  ) {
    this.success = success;
    this.result = result;
    this.metadata = metadata;
    this.error = error;
    this.integrationDesignerDiagnostic = integrationDesignerDiagnostic;
  }

  /**
   * Returns a builder that is pre-configured with the response state for the success case.
   *
   * @return an {@link Builder} pre-configured for the success case
   */
  public static Builder forSuccess(final Map<String, Object> result) {
    // Metadata stays an empty map and the diagnostic stays empty. The given result replaces the
    // default empty map, even when it is null.
    Builder builder = new Builder();
    builder.success = true;
    builder.result = result;
    return builder;
  }

  /**
   * Returns a builder that is pre-configured with the response state for the error case.
   *
   * @return an {@link Builder} pre-configured for the error case
   */
  public static Builder forError(final IntegrationError error) {
    // The result keeps the builder's default empty map here, while toError sets it to null.
    Builder builder = new Builder();
    builder.success = false;
    builder.error = error;
    return builder;
  }

  private IntegrationResponse(final Builder builder) {
    this(builder.success, builder.result, builder.metadata, builder.error, builder.integrationDesignerDiagnostic);
  }

  /**
   * Converts an existing {@link IntegrationResponse} to a {@link Builder}.
   * This allows for easy conditional modifications of {@link IntegrationResponse} objects.
   */
  public Builder toBuilder() {
    // The new builder holds read-only views of this response's result and metadata, so they must
    // be replaced rather than edited in place.
    return new Builder(this);
  }

  /**
   * Returns true if the {@link IntegrationTemplate#execute} method succeeded without an expected error.
   *
   * @return {@code true} if the {@link IntegrationTemplate#execute} method succeeded without an expected error
   */
  public boolean isSuccess() {
    return success;
  }

  /**
   * Returns the output of the {@link IntegrationTemplate#execute} method if there was no expected error.
   *
   * @return the result of the {@link IntegrationTemplate#execute} method
   */
  public Map<String, Object> getResult() {
    return result;
  }

  /**
   * Returns any metadata not formally part of the result of the {@link IntegrationTemplate#execute} method.
   *
   * @return metadata not formally part of the result of the {@link IntegrationTemplate#execute} method
   */
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /**
   * Returns an object containing a message and a type if an expected error occurred during the
   * {@link IntegrationTemplate#execute} method.
   *
   * @return an error object if there was an expected error during the {@link IntegrationTemplate#execute} method
   */
  public IntegrationError getError() {
    return error;
  }

  /**
   * Returns an object containing an integration designer diagnostic.
   *
   * @return an object containing an integration designer diagnostic
   */
  public IntegrationDesignerDiagnostic getIntegrationDesignerDiagnostic() {
    return integrationDesignerDiagnostic;
  }

  public static class Builder {

    protected boolean success;
    protected Map<String, Object> result;
    protected Map<String, Object> metadata;
    protected IntegrationError error;
    protected IntegrationDesignerDiagnostic integrationDesignerDiagnostic;

    /**
     * These defaults give forSuccess and forError an empty result, empty metadata and an empty
     * diagnostic that passes validate.
     */
    private Builder() {
      this.result = new HashMap<>();
      this.metadata = new HashMap<>();
      this.integrationDesignerDiagnostic = IntegrationDesignerDiagnostic.builder().build();
    }

    /**
     * A null result or null metadata stays null, and any other map is wrapped read-only. The error
     * and diagnostic are shared with the source response.
     */
    public Builder(final IntegrationResponse integrationResponse) {
      this.success = integrationResponse.success;
      this.result = integrationResponse.result == null
          ? null
          : Collections.unmodifiableMap(integrationResponse.result);
      this.metadata = integrationResponse.metadata == null
          ? null
          : Collections.unmodifiableMap(integrationResponse.metadata);
      this.error = integrationResponse.error;
      this.integrationDesignerDiagnostic = integrationResponse.integrationDesignerDiagnostic;
    }

    /**
     * Sets an {@link IntegrationDesignerDiagnostic} on the response.
     *
     * @param diagnostic {@link IntegrationDesignerDiagnostic} to be logged into Integration Designer.
     *
     * @return an {@link Builder} configured with the given {@link IntegrationDesignerDiagnostic}
     */
    public Builder withDiagnostic(final IntegrationDesignerDiagnostic diagnostic) {
      this.integrationDesignerDiagnostic = diagnostic;
      return this;
    }

    /**
     * Sets an Object containing metadata not formally part of the result of the {@link IntegrationTemplate#execute} method.
     *
     * @param metadata An Object containing metadata not formally part of the result of the {@link IntegrationTemplate#execute} method.
     *
     * @return a builder configured with the given metadata
     */
    public Builder withMetadata(final Map<String, Object> metadata) {
      this.metadata = metadata;
      return this;
    }

    /**
     * Sets the state of the response to a success case
     *
     * @param output The result of the {@link IntegrationTemplate#execute} method
     *
     * @return a builder configured with the given success state
     */
    public Builder toSuccess(final Map<String, Object> output) {
      // Clearing the error keeps a successful response from carrying one. Metadata and the
      // diagnostic are left unchanged.
      this.success = true;
      this.result = output;
      this.error = null;
      return this;
    }

    /**
     * Sets the state of the response to an error case
     *
     * @param error the {@link IntegrationError} object with the message and type
     *
     * @return a builder configured with the given error state
     */
    public Builder toError(final IntegrationError error) {
      // Clearing the result keeps an error response from carrying output. Metadata and the
      // diagnostic are left unchanged.
      this.success = false;
      this.error = error;
      this.result = null;
      return this;
    }

    public boolean isSuccess() {
      return success;
    }

    public Map<String, Object> getResult() {
      return result;
    }

    public IntegrationError getError() {
      return error;
    }

    public Map<String, Object> getMetadata() {
      return metadata;
    }

    /**
     * Returns the constructed {@link IntegrationResponse}
     *
     * @return An immutable {@link IntegrationResponse}
     */
    public IntegrationResponse build() {
      // Validation runs on every build, so an inconsistent builder never yields a response.
      validate();

      return new IntegrationResponse(this);
    }

    private void validate() {
      // This fails only for a successful response whose diagnostic data has a non-null "error"
      // entry. A null diagnostic or an error response always passes.
      if (integrationDesignerDiagnostic != null
          && success
          && integrationDesignerDiagnostic.getData().get("error") != null) {
        throw new IllegalStateException("The IntegrationDesignerDiagnostic cannot contain an error if the IntegrationResponse is successful.");
      }
    }
  }
}
