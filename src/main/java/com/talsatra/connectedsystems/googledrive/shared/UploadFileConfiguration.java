/*
 * Holds the three inputs for creating a file on Google Drive (an optional parent folder id, a name
 * and a document) and turns them into the request pieces the Drive API needs: a File metadata
 * object and stream media content. Instances are immutable and made only through the nested
 * Builder, and the getters are package-private, so only classes in this package read the fields.
 * asMap gives a view for display that leaves out unset values.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Mappable;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class UploadFileConfiguration implements Mappable<String, Object> {
  private final String parentId;
  private final String fileName;
  private final Document document;

  private UploadFileConfiguration(Builder builder) {
    this.parentId = builder.parentId;
    this.fileName = builder.fileName;
    this.document = builder.document;
  }

  public static Builder builder() {
    return new Builder();
  }

  String getParentId() {
    return parentId;
  }

  String getFileName() {
    return fileName;
  }

  Document getDocument() {
    return document;
  }

  /**
   * Each call wraps document.getInputStream() in a new InputStreamContent with a null type, so the
   * media part declares no content type of its own.
   */
  AbstractInputStreamContent getMediaContent() {
    return new InputStreamContent(null, document.getInputStream());
  }

  File getFileMetadata() {
    // A null parentId gives no parents. Any other value, even "", becomes a one-element list, so
    // "" is sent as the parent list [""].
    List<String> parents = (parentId == null) ? Collections.emptyList() : Collections.singletonList(parentId);
    return new File().setName(fileName).setParents(parents);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UploadFileConfiguration that = (UploadFileConfiguration) o;
    return Objects.equals(parentId, that.parentId) &&
      Objects.equals(fileName, that.fileName) &&
      Objects.equals(document, that.document);
  }

  @Override
  public int hashCode() {
    return Objects.hash(parentId, fileName, document);
  }

  @Override
  public Map<String, Object> asMap() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNull("ParentId", getParentId(), builder);
    putIfNotNull("FileName", getFileName(), builder);
    putIfNotNull("Document", getDocument(), builder);
    return builder.build();
  }

  private void putIfNotNull(String key, Object value, ImmutableMap.Builder<String, Object> builder) {
    // Guava's ImmutableMap rejects null values, so nulls must be dropped before put. Values whose
    // toString() is empty, such as "", are dropped as well, so a file name of "" leaves no
    // FileName key.
    if (value != null && !value.toString().isEmpty()) {
      builder.put(key, value);
    }
  }

  public static final class Builder {
    private String parentId;
    private String fileName;
    private Document document;

    private Builder() {
    }

    public UploadFileConfiguration build() {
      return new UploadFileConfiguration(this);
    }

    public Builder setParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    public Builder setFileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public Builder setDocument(Document document) {
      this.document = document;
      return this;
    }
  }
}
