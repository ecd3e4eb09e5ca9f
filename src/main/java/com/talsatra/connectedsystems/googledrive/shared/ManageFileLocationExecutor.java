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
 * Custom "executor" which will update a GoogleDriveFile entry according to the configurations provided
 *
 * The API to remove a parent and add a parent is the same operation, so it's represented as a single call
 */
public class ManageFileLocationExecutor implements Executor<File> {
  private final Drive drive;
  private final ManageFileLocationConfiguration configuration;
  private final ExecutionContext context;

  private ManageFileLocationExecutor (
    Drive drive,
    ManageFileLocationConfiguration configuration,
    ExecutionContext context
  ) {
    this.drive = drive;
    this.configuration = configuration;
    this.context = context;
  }

  /**
   * Constructs a ManageFileLocationExecutor with the provided parameters
   * @param drive the "Drive" Google API instance used to make requests
   * @param configuration the configurations which contain the IDs necessary to make the API call
   * @param context this integration executor's {@link ExecutionContext}
   * @return an instance of this executor class
   */
  public static ManageFileLocationExecutor create(
    Drive drive,
    ManageFileLocationConfiguration configuration,
    ExecutionContext context
  ) {
    return new ManageFileLocationExecutor(drive, configuration, context);
  }

  @Override
  public File execute() throws InvocationException {
    try {
      // Null metadata means only the parents change. The remove and the add happen in one update
      // request, and unset ids are sent as "".
      Drive.Files.Update creator = drive.files().update(configuration.getFileId(), null)
        .setRemoveParents(configuration.getParentFolderIds())
        .setAddParents(configuration.getDestinationFolderIds());

      return creator.execute();
    } catch (IOException e) {
      // Any IOException, including an HTTP error response from the client, is wrapped in
      // InvocationException.
      throw new InvocationException(e);
    }
  }

  /**
   * Requires a non-null fileId. ImmutableMap rejects null values. The access token value is masked.
   */
  public Map<String, Object> getRequestDetails() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNullOrEmpty("Configurations", configuration.asMap(), builder);
    return builder.put("Token", "********")
      .put("API", "Google Drive v3")
      .put("Method", "drive.files().update().setRemoveParents().setAddParents().execute()")
      .put("FileId", configuration.getFileId())
      .put("RemoveParents", configuration.getParentFolderIds())
      .put("AddParents", configuration.getDestinationFolderIds())
      .build();
  }

  /**
   * Skips a null or empty map so Configurations is omitted.
   */
  private void putIfNotNullOrEmpty(String key, Map<String, Object> value, ImmutableMap.Builder<String, Object> builder) {
    if (value != null && !value.isEmpty()) {
      builder.put(key, value);
    }
  }
}
