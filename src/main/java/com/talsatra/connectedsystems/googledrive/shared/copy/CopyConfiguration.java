/*
 * Holds the inputs of a Drive copy: the id of the file to copy, plus an optional new name and an
 * optional target folder id. Instances are immutable and made only through the nested Builder.
 * asMap gives a view that leaves out unset values.
 */
package com.talsatra.connectedsystems.googledrive.shared.copy;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Mappable;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public final class CopyConfiguration implements Mappable<String, Object> {
  private final String folderId;
  private final String fileId;
  private final String fileName;

  private CopyConfiguration(Builder builder){
    this.folderId = builder.folderId;
    this.fileId = builder.fileId;
    this.fileName = builder.fileName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getFolderId() {
    return folderId;
  }

  public String getFileId() {
    // An unset fileId reads back as "" and never as null, so the copy call always receives a
    // string id.
    return fileId == null ? "" : fileId;
  }

  public String getFileName() {
    return fileName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CopyConfiguration that = (CopyConfiguration) o;
    // The raw fields are compared, so a config with a null fileId and one with fileId "" are not
    // equal, although getFileId returns "" for both.
    return Objects.equals(folderId, that.folderId) &&
      Objects.equals(fileId, that.fileId) &&
      Objects.equals(fileName, that.fileName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(folderId, fileId, fileName);
  }

  @Override
  public Map<String, Object> asMap() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNull("FileId", getFileId(), builder);
    putIfNotNull("FileName", getFileName(), builder);
    putIfNotNull("FolderId", getFolderId(), builder);
    return builder.build();
  }

  private void putIfNotNull(String key, String value, ImmutableMap.Builder<String, Object> builder) {
    // Null is dropped because ImmutableMap would reject it, and "" is dropped too. A null fileId
    // reads as "" here, so it leaves no FileId key either.
    if (value != null && !value.isEmpty()) {
      builder.put(key, value);
    }
  }

  public static final class Builder {
    private String folderId;
    private String fileId;
    private String fileName;

    private Builder() {
    }

    public Builder setFolderId(String folderId) {
      this.folderId = folderId;
      return this;
    }

    public Builder setFileId(String fileId) {
      this.fileId = fileId;
      return this;
    }

    public Builder setFileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public CopyConfiguration build() {
      return new CopyConfiguration(this);
    }
  }
}
