/*
 * Wraps one Drive files.create call for a folder: create bundles the Drive client, configuration
 * and context, execute sends the configuration's folder metadata and returns the created File, and
 * getRequestDetails builds an immutable map describing that same request, with the token given
 * only as asterisks.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

/**
 * Creates a Drive folder from metadata alone; no media content is sent with the request.
 */
public class UploadFolderExecutor implements Executor<File> {
  private final Drive drive;
  private final UploadFolderConfiguration configuration;
  private final ExecutionContext context;

  private UploadFolderExecutor(Drive drive, UploadFolderConfiguration configuration, ExecutionContext context) {
    this.drive = drive;
    this.configuration = configuration;
    this.context = context;
  }

  /**
   * The constructor is private, so this factory is the only way to get an instance.
   */
  public static UploadFolderExecutor create(Drive drive, UploadFolderConfiguration configuration, ExecutionContext context) {
    return new UploadFolderExecutor(drive, configuration, context);
  }

  @Override
  public File execute() throws InvocationException {
    Drive.Files files = drive.files();
    try {
      // This is the metadata-only create overload, so unlike file upload there is no media content
      // and no MediaHttpUploader to configure.
      return files
        .create(configuration.getFolderMetadata())
        .execute();
    } catch (IOException e) {
      // Any I/O or Drive API error reaches the caller as InvocationException.
      throw new InvocationException(e);
    }
  }

  public Map<String, Object> getRequestDetails() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    // Left out when both parentId and folderName are null or empty.
    putIfNotNullOrEmpty("Configurations", configuration.asMap(), builder);
    // Guava's builder throws NullPointerException on a null value, so a null folder metadata fails
    // here instead of being left out.
    return builder.put("Token", "********")
      .put("API", "Google Drive v3")
      .put("Method", "drive.files().create().execute()")
      .put("FolderContent", configuration.getFolderMetadata())
      .build();
  }

  private void putIfNotNullOrEmpty(String key, Map<String, Object> value, ImmutableMap.Builder<String, Object> builder) {
    // A null map and an empty map are handled alike: neither adds the key, so it is absent rather
    // than mapped to an empty map.
    if (value != null && value.size() > 0) {
      builder.put(key, value);
    }
  }
}
