package com.talsatra.bootstrap.http;

import com.talsatra.bootstrap.io.ResponseSizeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * An {@link InternalHttpClientBase} that refuses a response body larger than its limit with a
 * {@link ResponseSizeException}. The body is read into memory, so it can still be read after the
 * client is closed.
 */
public class SizeLimitedInternalHttpClient extends InternalHttpClientBase {

  /**
   * The largest body read, in megabytes, unless a subclass gives another.
   */
  public static final int DEFAULT_MAX_SIZE_IN_MB = 10;

  private static final int BYTES_PER_MB = 1024 * 1024;

  private final int maxSizeInMB;

  public SizeLimitedInternalHttpClient(final ProxyConfigData proxyConfigData) {
    this(proxyConfigData, DEFAULT_MAX_SIZE_IN_MB);
  }

  protected SizeLimitedInternalHttpClient(final ProxyConfigData proxyConfigData, final int maxSizeInMB) {
    super(proxyConfigData);
    this.maxSizeInMB = maxSizeInMB;
  }

  @Override
  public HttpResponse execute(final HttpUriRequest request) throws IOException {
    final HttpResponse response = super.execute(request);
    final HttpEntity entity = response.getEntity();
    if (entity == null) {
      return response;
    }
    final long maxBytes = (long) maxSizeInMB * BYTES_PER_MB;
    if (entity.getContentLength() > maxBytes) {
      EntityUtils.consumeQuietly(entity);
      throw new ResponseSizeException(maxSizeInMB);
    }
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = entity.getContent()) {
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        body.write(buffer, 0, read);
        if (body.size() > maxBytes) {
          throw new ResponseSizeException(maxSizeInMB);
        }
      }
    }
    final ByteArrayEntity limited = new ByteArrayEntity(body.toByteArray());
    limited.setContentType(entity.getContentType());
    response.setEntity(limited);
    return response;
  }
}
