/*
 * Builds localized response-detail maps for a download. On success it pretty-prints the Drive file
 * metadata as JSON and pairs it with a localized note that the media is not shown. If
 * serialization fails, it puts a localized failure message where the JSON would be. On the error
 * path it uses the parent's map when there is no result, and otherwise the result's own asMap.
 * Equality and hashing depend only on the localizer.
 */
package com.talsatra.connectedsystems.googledrive.shared.download;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public class DownloadResponseDetailsProvider extends GenericResponseDetailsProvider<DownloadResult> {

  public DownloadResponseDetailsProvider(Localizer localizer) {
    super(localizer);
  }

  @Override
  public Map<String, Object> getResponseDetails(DownloadResult delegateResponse) {
    Localizer localizer = getLocalizer();

    try {
      File file = delegateResponse.getFile();
      String responseJson = getResponseJson(file);

      // Both keys are localized texts, and ImmutableMap.of rejects duplicate keys, so the
      // jsonResponse and media texts must localize to different strings.
      return ImmutableMap.of(
          getLocalizer().getText("responseMap.jsonResponse"), responseJson,
          localizer.getText("responseMap.media"), localizer.getText("responseMap.mediaNotShown",
              file.getName())
      );

    } catch (JsonProcessingException e) {
      // Keeps the same two keys as the success map, so callers see the same shape whether or not
      // serialization worked.
      return ImmutableMap.of(localizer.getText("responseMap.jsonResponse"),
          localizer.getText("responseMap.jsonProcessingFailure"),
          localizer.getText("responseMap.media"), localizer.getText("responseMap.mediaNotShown",
              delegateResponse.getFile().getName()));
    }
  }

  @Override
  public Map<String, Object> getResponseDetails(DownloadResult delegateResponse,
      Exception exception) {
    // Neither branch adds the exception to the map; a present result is described by its own
    // three-entry map instead.
    Map<String, Object> map = delegateResponse == null ? super.getResponseDetails(delegateResponse,
        exception) : delegateResponse.asMap(getLocalizer());

    return map;
  }

  private String getResponseJson(File file) throws JsonProcessingException {
    // A fresh mapper is built on every call, so no serializer state is shared between calls.
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();

    return objectWriter.writeValueAsString(file);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DownloadResponseDetailsProvider that = (DownloadResponseDetailsProvider) o;

    return Objects.equals(getLocalizer(), that.getLocalizer());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getLocalizer());
  }
}
