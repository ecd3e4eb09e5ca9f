/*
 * Runs one Drive v3 files.create call that uploads a file's metadata and content, as described by
 * an UploadFileConfiguration, and returns the File resource Drive sends back. The create factory
 * binds the Drive client and the configuration. execute builds the request from the
 * configuration's metadata and media content, and getRequestDetails describes the same request as
 * an immutable map for display.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

public class UploadFileExecutor implements Executor<File> {
  private final Drive drive;
  private final UploadFileConfiguration configuration;
  private final ExecutionContext context;

  private UploadFileExecutor(Drive drive, UploadFileConfiguration configuration, ExecutionContext context) {
    this.drive = drive;
    this.configuration = configuration;
    this.context = context;
  }

  public static UploadFileExecutor create(Drive drive, UploadFileConfiguration configuration, ExecutionContext context) {
    return new UploadFileExecutor(drive, configuration, context);
  }

  @Override
  public File execute() throws InvocationException {
    Drive.Files files = drive.files();

    try {
      // Metadata and media are fetched from the configuration at this point, so each execute call
      // builds a new content object.
      Drive.Files.Create creator = files.create(configuration.getFileMetadata(), configuration.getMediaContent());
      // upload the media in a single request
      MediaHttpUploader uploader = creator.getMediaHttpUploader();
      uploader.setDirectUploadEnabled(true);
      return creator.execute();
    } catch (IOException e) {
      // Any I/O failure while building or sending the request is rethrown as InvocationException,
      // the one checked type callers handle.
      throw new InvocationException(e);
    }
  }

  public Map<String, Object> getRequestDetails() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNullOrEmpty("Configurations", configuration.asMap(), builder);
    // The Token value is a fixed mask, not the credential. The configuration map goes in first and
    // every key is distinct, which matters because ImmutableMap.Builder.build throws on duplicate
    // keys.
    return builder.put("Token", "********")
      .put("API", "Google Drive v3")
      .put("Method", "drive.files().create().execute()")
      .put("FileContent", configuration.getFileMetadata())
      .put("InputStream", "input stream not shown")
      .put("DirectUploadEnabled", true).build();
  }

  private void putIfNotNullOrEmpty(String key, Map<String, Object> value, ImmutableMap.Builder<String, Object> builder) {
    if (value != null && value.size() > 0) {
      builder.put(key, value);
    }
  }
}
