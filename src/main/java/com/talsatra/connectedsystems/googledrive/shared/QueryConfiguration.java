/*
 * Immutable set of Drive list-query settings (query text, page size, page token and field
 * selection), created through its Builder and turned into a map for request details.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.interfaces.Mappable;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public final class QueryConfiguration implements Mappable<String, Object> {

  private final String query;
  /**
   * Defaults to 0 when the builder never sets it.
   */
  private final int pageSize;
  private final String pageToken;
  private final String fields;


  /**
   * The constructor is public, but a Builder can only be obtained from builder() because its
   * constructor is private.
   */
  public QueryConfiguration(Builder builder) {
    this.query = builder.query;
    this.pageSize = builder.pageSize;
    this.pageToken = builder.pageToken;
    this.fields = builder.fields;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getQuery() {
    return query;
  }

  public int getPageSize() {
    return pageSize;
  }

  public String getPageToken() {
    return pageToken;
  }

  public String getFields() {
    return fields;
  }

  @Override
  public int hashCode() {
    return Objects.hash(query, pageSize, pageToken, fields);

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class is final, so this instanceof test accepts only QueryConfiguration instances.
    if (!(o instanceof QueryConfiguration)) {
      return false;
    }
    QueryConfiguration other = (QueryConfiguration) o;

    // Objects.equals boxes the two page sizes and compares their values.
    return Objects.equals(query, other.query) &&
      Objects.equals(pageSize, other.pageSize) &&
      Objects.equals(pageToken, other.pageToken) &&
      Objects.equals(fields, other.fields);
  }

  @Override
  public Map<String, Object> asMap() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    putIfNotNull("Query", getQuery(), builder);
    // An int is never null and its text is never empty, so PageSize is always present, even when
    // it is 0.
    putIfNotNull("PageSize", getPageSize(), builder);
    putIfNotNull("Fields", getFields(), builder);
    putIfNotNull("PageToken", getPageToken(), builder);
    return builder.build();
  }

  private void putIfNotNull(String key, Object value, ImmutableMap.Builder<String, Object> builder) {
    // Values are tested by their string form, so an empty string is skipped just like a null.
    if (value != null && !value.toString().isEmpty()) {
      builder.put(key, value);
    }
  }

  public static final class Builder {
    private String query;
    private int pageSize;
    private String pageToken;
    private String fields;

    private Builder() {
    }

    public QueryConfiguration build() {
      return new QueryConfiguration(this);
    }

    public Builder setQuery(String query) {
      this.query = query;
      return this;
    }

    public Builder setPageSize(int pageSize) {
      this.pageSize = pageSize;
      return this;
    }

    public Builder setPageToken(String pageToken) {
      this.pageToken = pageToken;
      return this;
    }

    public Builder setFields(String fields) {
      this.fields = fields;
      return this;
    }
  }
}
