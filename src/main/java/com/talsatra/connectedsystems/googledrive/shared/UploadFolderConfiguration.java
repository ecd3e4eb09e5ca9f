/*
 * Holds the optional parent id and the name for a new Drive folder and turns them into folder
 * metadata. That metadata is a File whose MIME type is Drive's folder type, which is what makes a
 * create request produce a folder rather than a file. Instances are immutable and made only
 * through the nested Builder. asMap gives a view that leaves out unset values.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Mappable;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class UploadFolderConfiguration implements Mappable<String, Object> {
  private final String parentId;
  private final String folderName;

  private UploadFolderConfiguration(Builder builder) {
    this.parentId = builder.parentId;
    this.folderName = builder.folderName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getParentId() {
    return parentId;
  }

  public String getFolderName() {
    return folderName;
  }

  File getFolderMetadata() {
    // A null parentId means no parents are listed. An empty string is not treated as absent here,
    // so "" becomes [""], even though asMap drops it.
    List<String> parents = parentId == null ? Collections.emptyList() : Collections.singletonList(parentId);
    return new File().setName(folderName).setParents(parents).setMimeType("application/vnd.google-apps.folder");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UploadFolderConfiguration that = (UploadFolderConfiguration) o;
    return Objects.equals(parentId, that.parentId) &&
      Objects.equals(folderName, that.folderName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(parentId, folderName);
  }

  @Override
  public Map<String, Object> asMap() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNull("ParentId", parentId, builder);
    putIfNotNull("FolderName", folderName, builder);
    return builder.build();
  }

  private void putIfNotNull(String key, String value, ImmutableMap.Builder<String, Object> builder) {
    // Null is skipped because ImmutableMap rejects null values, and "" is skipped so empty inputs
    // leave no key. With both fields unset, asMap returns an empty map.
    if (value != null && !value.isEmpty()) {
      builder.put(key, value);
    }
  }

  public static final class Builder {
    private String parentId;
    private String folderName;

    private Builder() {
    }

    public UploadFolderConfiguration build() {
      return new UploadFolderConfiguration(this);
    }

    public Builder setParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    public Builder setFolderName(String folderName) {
      this.folderName = folderName;
      return this;
    }
  }
}
