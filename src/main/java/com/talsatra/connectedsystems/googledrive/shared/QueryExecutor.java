/*
 * Runs one page of a Drive v3 file listing from a QueryConfiguration and describes that request as
 * a map. execute copies the query, fields, page size and page token onto files().list(), adds
 * fixed spaces and corpora, and includes items from all drives. Any IOException is wrapped in an
 * InvocationException. getRequestDetails reports the same values with the token masked.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

public class QueryExecutor implements Executor<FileList>{

  /**
   * Spaces and corpora are the same for every request and are repeated verbatim in the request
   * details.
   */
  public static final String DEFAULT_SPACES = "drive, appDataFolder";
  /** The item grouping option to use */
  public static final String DEFAULT_CORPORA = "allDrives";

  private final Drive drive;
  private final QueryConfiguration config;
  private final ExecutionContext context;

  private QueryExecutor (
    Drive drive,
    QueryConfiguration config,
    ExecutionContext context
  ) {
    this.drive = drive;
    this.config = config;
    this.context = context;
  }

  public static QueryExecutor create(
    Drive drive,
    QueryConfiguration config,
    ExecutionContext context
  ) {
    return new QueryExecutor(drive, config, context);
  }

  @Override
  public FileList execute() throws InvocationException {
    try {
      // Each call sends exactly one list request; a later page needs a new configuration carrying
      // that page's token.
      return this.drive.files().list()
        .setQ(this.config.getQuery())
        .setSpaces(DEFAULT_SPACES)
        .setFields(this.config.getFields())
        .setCorpora(DEFAULT_CORPORA)
        .setIncludeItemsFromAllDrives(true)
        .setSupportsAllDrives(true)
        .setPageSize(this.config.getPageSize())
        .setPageToken(this.config.getPageToken())
        .execute();
    } catch (IOException e) {
      throw new InvocationException(e);
    }
  }

  public Map<String, Object> getRequestDetails() {
    // An unset or empty page token is shown as the text null; otherwise it is wrapped in double
    // quote characters, so a token abc appears with quotes around it.
    String pageToken = "null";
    if(!Strings.isNullOrEmpty(this.config.getPageToken())) {
      pageToken = '"' + this.config.getPageToken()+ '"';
    }
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    // The nested map always has a PageSize entry, so Configurations is always added here.
    putIfNotNullOrEmpty("Configurations", this.config.asMap(), builder);
    // A null query or fields value makes build() throw. The access token is masked.
    return builder.put("Token", "********")
      .put("API", "Google Drive v3")
      .put("Method", "drive.files().list().execute()")
      .put("Q", this.config.getQuery())
      .put("Spaces", DEFAULT_SPACES)
      .put("Fields", this.config.getFields())
      .put("Corpora", DEFAULT_CORPORA)
      .put("IncludeItemsFromAllDrives", true)
      .put("SupportsAllDrives", true)
      .put("PageSize", this.config.getPageSize())
      .put("PageToken", pageToken)
      .build();
  }

  private void putIfNotNullOrEmpty(String key, Map<String, Object> value, ImmutableMap.Builder<String, Object> builder) {
    if (value != null && value.size() > 0) {
      builder.put(key, value);
    }
  }
}
