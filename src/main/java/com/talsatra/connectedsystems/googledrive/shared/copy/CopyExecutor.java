/*
 * Copies an existing Drive file with one files.copy call and returns the new File resource, taking
 * the source id, the optional new name and the optional target folder from a CopyConfiguration.
 * execute fills a blank File with only the non-empty options before sending it. getRequestDetails
 * describes the same request as an immutable map for display, with the token masked.
 */
package com.talsatra.connectedsystems.googledrive.shared.copy;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

public class CopyExecutor implements Executor<File> {
  private final Drive drive;
  private final CopyConfiguration config;
  private final ExecutionContext context;

  private CopyExecutor(Drive drive, CopyConfiguration config, ExecutionContext context) {
    this.drive = drive;
    this.config = config;
    this.context = context;
  }

  public static CopyExecutor create(Drive drive, CopyConfiguration config, ExecutionContext context) {
    return new CopyExecutor(drive, config, context);
  }

  @Override
  public File execute() throws InvocationException {
    File copiedFile = new File();

    // setName and a lambda that sets the parents are passed in as callbacks, so only non-empty
    // options are written to the request body. With neither option given, the body stays an empty
    // File.
    conditionallyAddArguments(copiedFile::setName, folderId -> copiedFile.setParents(Collections.singletonList(folderId)));

    try {
      return drive.files().copy(config.getFileId(), copiedFile).execute();
    } catch (IOException e) {
      // I/O failures are rethrown as InvocationException, the one checked type callers handle.
      throw new InvocationException(e);
    }
  }

  private boolean isNotNullOrEmpty(String fileName) {
    return fileName != null && !fileName.isEmpty();
  }

  public Map<String, Object> getRequestDetails() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();

    putIfNotNullOrEmpty("Configurations", config.asMap(), builder);
    builder.put("Token", "********");
    builder.put("API", "Google Drive v3");
    builder.put("Method", "drive.files().copy().execute()");

    // These entries mirror the body built in execute: the same empty check leaves out ParentId and
    // Name when they are unset. Every key here is distinct, because ImmutableMap.Builder.build
    // throws on duplicates.
    putIfNotNullOrEmpty("ParentId", config.getFolderId(), builder);
    putIfNotNullOrEmpty("Name", config.getFileName(), builder);

    return builder.build();
  }

  private void putIfNotNullOrEmpty(String key, String value, ImmutableMap.Builder<String, Object> builder) {
    if (value != null && !value.isEmpty()) {
      builder.put(key, value);
    }
  }

  private void putIfNotNullOrEmpty(String key, Map<String, Object> value, ImmutableMap.Builder<String, Object> builder) {
    if (value != null && value.size() > 0) {
      builder.put(key, value);
    }
  }

  private void conditionallyAddArguments(Consumer<String> addFileName, Consumer<String> addFolderId) {
    if (isNotNullOrEmpty(config.getFileName())) {
      addFileName.accept(config.getFileName());
    }

    if (isNotNullOrEmpty(config.getFolderId())) {
      addFolderId.accept(config.getFolderId());
    }
  }
}
