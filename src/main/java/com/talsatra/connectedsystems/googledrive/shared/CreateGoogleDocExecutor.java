/*
 * Creates a Google Doc in Drive from the configuration's text and returns the created File
 * metadata. execute uploads the text as UTF-8 plain-text media together with the metadata from the
 * configuration. getRequestDetails describes the same call for logging, with the token masked.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CreateGoogleDocExecutor implements Executor<File> {
    private final Drive drive;
    private final CreateGoogleDocConfiguration configuration;
    private final ExecutionContext context;

    private CreateGoogleDocExecutor(Drive drive, CreateGoogleDocConfiguration configuration, ExecutionContext context) {
        this.drive = drive;
        this.configuration = configuration;
        this.context = context;
    }

    public static CreateGoogleDocExecutor create(Drive drive, CreateGoogleDocConfiguration configuration, ExecutionContext context) {
        return new CreateGoogleDocExecutor(drive, configuration, context);
    }

    public File execute() throws InvocationException {
        Drive.Files files = this.drive.files();
        // The media is built before the try block, so a null input text fails with a
        // NullPointerException instead of being wrapped as an InvocationException.
        AbstractInputStreamContent content = this.getMedia(this.configuration.getInputText());

        try {
            Drive.Files.Create creator = files.create(this.configuration.getFileMetadata(), content);
            // Direct upload sends the metadata and the content in a single request instead of a
            // resumable multi-request session.
            creator.getMediaHttpUploader().setDirectUploadEnabled(true);
            return creator.execute();
        } catch (IOException e) {
            throw new InvocationException(e);
        }
    }

    private ByteArrayContent getMedia(String content) {
        return new ByteArrayContent("text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    public Map<String, Object> getRequestDetails() {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        this.putIfNotNullOrEmpty("Configurations", this.configuration.asMap(), builder);
        // ImmutableMap rejects null values, so a null input text makes this call throw. The
        // configuration map is added first and is left out when it is empty.
        return builder.put("Token", "********").put("API", "Google Drive v3").put("Method", "drive.files().create().execute()").put("File Content", this.configuration.getFileMetadata()).put("Input Text", this.configuration.getInputText()).put("DirectUploadEnabled", true).build();
    }

    private void putIfNotNullOrEmpty(String key, Map<String, Object> value, com.google.common.collect.ImmutableMap.Builder<String, Object> builder) {
        if(value != null && value.size() > 0) {
            builder.put(key, value);
        }

    }
}
