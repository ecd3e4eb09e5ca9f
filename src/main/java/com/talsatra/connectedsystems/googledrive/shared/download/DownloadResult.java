/*
 * Holds one download's Drive metadata, the stream of downloaded content and a flag marking
 * Google-document files. It renders these as a map in which the stream becomes localized
 * placeholder text and the metadata becomes pretty-printed JSON.
 */
package com.talsatra.connectedsystems.googledrive.shared.download;

import com.talsatra.bootstrap.localization.Localizer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.Map;

/**
 * Result of a download. Contains metadata returned by Google, as well as an InputStream
 * containing the binary file that was downloaded.
 */
public final class DownloadResult {

  private final File file;
  /**
   * Stored as given; this class neither reads nor closes it.
   */
  private final InputStream inputStream;
  private final boolean isFileAGoogleDocument;

  public DownloadResult(File file, InputStream inputStream, boolean isFileAGoogleDocument) {
    this.file = file;
    this.inputStream = inputStream;
    this.isFileAGoogleDocument = isFileAGoogleDocument;
  }

  public File getFile() {
    return file;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public boolean isFileAGoogleDocument() {
    return isFileAGoogleDocument;
  }

  /**
   * Keys are fixed strings rather than localized ones. Only the stream entry's value is localized,
   * so the stream itself is never consumed by this call.
   */
  public Map<String, Object> asMap(Localizer localizer) {
    return ImmutableMap.of(
        "file", getFileJson(localizer),
        "inputStream", localizer.getText("responseMap.inputStream"),
        "isFileAGoogleDocument", isFileAGoogleDocument
    );
  }

  private String getFileJson(Localizer localizer) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();

    try {
      return objectWriter.writeValueAsString(getFile());
    } catch (JsonProcessingException e) {
      // Serialization failure is turned into localized text rather than an exception, so asMap
      // still returns all three entries.
      return localizer.getText("responseMap.jsonProcessingFailure");
    }
  }
}
