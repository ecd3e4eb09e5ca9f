/*
 * Holds the file id, the folder ids to remove and the folder ids to add when moving a Drive file,
 * built through a Builder and exposed as a map for request details.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

/**
 * Container class for the configuration parameters necessary to move a given file within the user Google Drive
 * folder hierarchy.
 */
public final class ManageFileLocationConfiguration {

  private final String parentFolderIds;
  private final String destinationFolderIds;
  private final String fileId;

  private ManageFileLocationConfiguration(Builder builder) {
    this.parentFolderIds = builder.parentFolderIds;
    this.destinationFolderIds = builder.destinationFolderIds;
    this.fileId = builder.fileId;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getFileId() {
    return fileId;
  }

  /**
   * Null folder ids are reported as empty strings, while the file id is returned as stored and may
   * be null.
   */
  public String getParentFolderIds() {
    return parentFolderIds != null ? parentFolderIds : "";
  }

  public String getDestinationFolderIds() {
    return destinationFolderIds != null ? destinationFolderIds : "";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Equality compares the raw fields, so a null folder id and an empty one are unequal even
    // though both getters return an empty string.
    ManageFileLocationConfiguration that = (ManageFileLocationConfiguration) o;
    return Objects.equals(parentFolderIds, that.parentFolderIds)
      && Objects
      .equals(destinationFolderIds, that.destinationFolderIds)
      && Objects.equals(fileId, that.fileId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(parentFolderIds, destinationFolderIds, fileId);
  }

  /**
   * Keys keep insertion order, and unset or empty values are left out, so a configuration with
   * only a file id gives a one-entry map.
   */
  public Map<String, Object> asMap() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNull("FileId", getFileId(), builder);
    putIfNotNull("ParentFolderIds", getParentFolderIds(), builder);
    putIfNotNull("DestinationFolderIds", getDestinationFolderIds(), builder);
    return builder.build();
  }

  private void putIfNotNull(String key, String value, ImmutableMap.Builder<String, Object> builder) {
    if (value != null && !value.isEmpty()) {
      builder.put(key, value);
    }
  }

  /**
   * The Builder does no validation; any field left unset stays null.
   */
  public final static class Builder {
    private String destinationFolderIds;
    private String parentFolderIds;
    private String fileId;

    private Builder() {
    }

    public Builder setParentFolderIds(String parentFolderIds) {
      this.parentFolderIds = parentFolderIds;
      return this;
    }

    public Builder setDestinationFolderIds(String destinationFolderIds) {
      this.destinationFolderIds = destinationFolderIds;
      return this;
    }

    public Builder setFileId(String fileId) {
      this.fileId = fileId;
      return this;
    }

    public ManageFileLocationConfiguration build() {
      return new ManageFileLocationConfiguration(this);
    }
  }
}
