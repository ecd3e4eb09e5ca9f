/*
 * Holds the settings for downloading one Drive file and translates file extensions into export
 * MIME types. The two static tables drive the export path. googleMimeTypeToExtension supplies a
 * default extension for a native Google file, and fileExtensionToMimeTypeMap turns the chosen
 * extension into the MIME type passed to Drive's export call. The extension is the only mutable
 * field, so a default can be filled in after construction.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Mappable;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public class DownloadConfiguration implements Mappable<String, Object> {
    private final Long folderId;
    private final String fileId;
    private String fileExtension;
    /**
     * Also serves as the list of accepted extensions that is checked before exporting.
     */
    public static final Map<String, String> fileExtensionToMimeTypeMap;
    /**
     * Covers four native Google types. For any other native type, a caller must name the extension
     * explicitly, or the default lookup throws.
     */
    public static final Map<String, String> googleMimeTypeToExtension;

    static {
        fileExtensionToMimeTypeMap = ImmutableMap.<String, String>builder().put("html", "text/html").put("zip", "application/zip").put("txt", "text/plain").put("doc", "application/vnd.oasis.opendocument.text").put("pdf", "application/pdf").put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document").put("epub", "application/epub+zip").put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").put("xls", "application/vnd.ms-excel").put("ods", "application/x-vnd.oasis.opendocument.spreadsheet").put("csv", "text/csv").put("tsv", "text/tab-separated-values").put("jpeg", "image/jpeg").put("png", "image/png").put("gif", "image/gif").put("mp3", "audio/mpeg").put("svg", "image/svg+xml").put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation").put("odp", "application/vnd.oasis.opendocument.presentation").put("json", "application/vnd.google-apps.script+json").put("rtf", "application/rtf").build();
        googleMimeTypeToExtension = ImmutableMap.<String, String>builder().put("application/vnd.google-apps.document", "docx").put("application/vnd.google-apps.drawing", "jpeg").put("application/vnd.google-apps.spreadsheet", "xlsx").put("application/vnd.google-apps.presentation", "pptx").build();
    }

    public DownloadConfiguration(Long folderId, String fileId, String fileExtension) {
        this.folderId = folderId;
        this.fileId = fileId;
        this.fileExtension = fileExtension;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    public String getFileId() {
        return this.fileId;
    }

    /**
     * Returns "" for an extension that is not in the table. For example, "pdf" gives
     * "application/pdf", but "PDF" gives "" because the lookup is case-sensitive.
     */
    public String getExportMimeType() {
        return this.mapExtensionToMimeType(this.fileExtension);
    }

    public String getFileExtension() {
        return this.fileExtension;
    }

    /**
     * Returns this so calls can chain. Because equals and hashCode include the extension, changing
     * it changes the object's hash.
     */
    public DownloadConfiguration setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
        return this;
    }

    /**
     * Uses "" as the not-found marker. For example, the spreadsheet MIME type yields "xlsx", while
     * an unlisted type raises MimeTypeNotProvidedException.
     */
    public String getExtentionForGoogleMimeType(String googleMimeType) throws MimeTypeNotProvidedException {
        String extension = googleMimeTypeToExtension.getOrDefault(googleMimeType, "");
        if (extension.equals("")) {
            throw new MimeTypeNotProvidedException();
        } else {
            return extension;
        }
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            DownloadConfiguration that = (DownloadConfiguration)o;
            return java.util.Objects.equals(this.folderId, that.folderId) && java.util.Objects.equals(this.fileId, that.fileId) && java.util.Objects.equals(this.fileExtension, that.fileExtension);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return java.util.Objects.hash(new Object[]{this.folderId, this.fileId, this.fileExtension});
    }

    /**
     * Adds only fields that are non-null and non-empty; folderId is kept as a Long and is not
     * converted to text.
     */
    public Map<String, Object> asMap() {
        com.google.common.collect.ImmutableMap.Builder builder = ImmutableMap.builder();
        this.putIfNotNull("FolderId", this.getFolderId(), builder);
        this.putIfNotNull("FileId", this.getFileId(), builder);
        this.putIfNotNull("FileExtension", this.getFileExtension(), builder);
        return builder.build();
    }

    private void putIfNotNull(String key, Object value, com.google.common.collect.ImmutableMap.Builder<String, Object> builder) {
        if(value != null && !value.toString().isEmpty()) {
            builder.put(key, value);
        }

    }

    private String mapExtensionToMimeType(String fileExtension) {
        return fileExtensionToMimeTypeMap.getOrDefault(fileExtension, "");
    }
}
