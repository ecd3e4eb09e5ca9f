/*
 * Immutable settings for creating a Google Doc from plain text, assembled through a fluent
 * builder. The executor reads the package-private getters: getFileMetadata turns the parent, the
 * name and the Google Docs MIME type into Drive file metadata, while getInputText supplies the
 * body. asMap exposes the populated fields for request logging.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Mappable;
import com.google.api.services.drive.model.File;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CreateGoogleDocConfiguration implements Mappable<String, Object> {
    private static final String GOOGLE_DOC_MIME_TYPE = "application/vnd.google-apps.document";
    private final String parentId;
    private final String fileName;
    private final String inputText;

    /**
     * Copies the builder's current values, so later changes to the builder do not affect a
     * configuration that is already built.
     */
    private CreateGoogleDocConfiguration(Builder builder) {
        this.parentId = builder.parentId;
        this.fileName = builder.fileName;
        this.inputText = builder.inputText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            CreateGoogleDocConfiguration that = (CreateGoogleDocConfiguration)o;
            return Objects.equal(GOOGLE_DOC_MIME_TYPE, GOOGLE_DOC_MIME_TYPE) && Objects.equal(this.parentId, that.parentId) && Objects.equal(this.fileName, that.fileName) && Objects.equal(this.inputText, that.inputText);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hashCode(new Object[]{GOOGLE_DOC_MIME_TYPE, this.parentId, this.fileName, this.inputText});
    }

    String getParentId() {
        return this.parentId;
    }

    String getFileName() {
        return this.fileName;
    }

    String getInputText() {
        return this.inputText;
    }

    /**
     * Builds the Drive metadata for the new document. A null parent gives an empty parents list
     * rather than a list holding null; for example, parentId "abc" gives parents ["abc"]. The MIME
     * type asks Drive to store the upload as a Google Docs document.
     */
    File getFileMetadata() {
        List<String> parents = this.parentId == null ? Collections.emptyList() : Collections.singletonList(this.parentId);
        return (new File()).setName(this.fileName).setParents(parents).setMimeType("application/vnd.google-apps.document");
    }

    /**
     * Only set fields appear, in the insertion order ParentId, FileName, InputText. Null or empty
     * values are dropped, so a configuration with only a file name maps to a single entry.
     */
    public Map<String, Object> asMap() {
        com.google.common.collect.ImmutableMap.Builder builder = ImmutableMap.builder();
        this.putIfNotNull("ParentId", this.getParentId(), builder);
        this.putIfNotNull("FileName", this.getFileName(), builder);
        this.putIfNotNull("InputText", this.getInputText(), builder);
        return builder.build();
    }

    /**
     * Tests emptiness through toString, so any non-null value whose string form is empty is also
     * skipped.
     */
    private void putIfNotNull(String key, Object value, com.google.common.collect.ImmutableMap.Builder<String, Object> builder) {
        if(value != null && !value.toString().isEmpty()) {
            builder.put(key, value);
        }

    }

    /**
     * Every field starts null and is optional, and build performs no validation.
     */
    public static final class Builder {
        private String parentId;
        private String fileName;
        private String inputText;

        private Builder() {
        }

        public CreateGoogleDocConfiguration build() {
            return new CreateGoogleDocConfiguration(this);
        }

        public Builder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setInputText(String inputText) {
            this.inputText = inputText;
            return this;
        }
    }
}
