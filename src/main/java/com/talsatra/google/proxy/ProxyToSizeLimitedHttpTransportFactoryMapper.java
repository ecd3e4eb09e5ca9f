package com.talsatra.google.proxy;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.io.ResponseSizeException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Maps the proxy settings to transports that refuse a response body larger than the limit with a
 * {@link ResponseSizeException}: at once when the body's declared length passes it, else while the
 * body is read.
 */
public class ProxyToSizeLimitedHttpTransportFactoryMapper extends ProxyToHttpTransportFactoryMapperBase {

  private static final long BYTES_PER_MB = 1024L * 1024L;

  private final int maxSizeInMB;

  public ProxyToSizeLimitedHttpTransportFactoryMapper() {
    this(SizeLimitedInternalHttpClient.DEFAULT_MAX_SIZE_IN_MB);
  }

  protected ProxyToSizeLimitedHttpTransportFactoryMapper(final int maxSizeInMB) {
    this.maxSizeInMB = maxSizeInMB;
  }

  @Override
  protected HttpClientBuilder createHttpClientBuilder(final ProxyConfigData proxyConfigData) {
    final long maxBytes = maxSizeInMB * BYTES_PER_MB;
    // Added last, so the limit applies to the body as read, after a gzip body is inflated.
    return super.createHttpClientBuilder(proxyConfigData).addInterceptorLast((HttpResponseInterceptor) (response, context) -> {
      final HttpEntity entity = response.getEntity();
      if (entity == null) {
        return;
      }
      if (entity.getContentLength() > maxBytes) {
        throw new ResponseSizeException(maxSizeInMB);
      }
      response.setEntity(new HttpEntityWrapper(entity) {
        @Override
        public InputStream getContent() throws IOException {
          return new LimitedInputStream(super.getContent(), maxBytes);
        }
      });
    });
  }

  /**
   * Throws once more than the limit has been read.
   */
  private final class LimitedInputStream extends FilterInputStream {

    private final long maxBytes;

    private long count;

    private LimitedInputStream(final InputStream in, final long maxBytes) {
      super(in);
      this.maxBytes = maxBytes;
    }

    @Override
    public int read() throws IOException {
      final int b = super.read();
      if (b != -1) {
        count(1);
      }
      return b;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
      final int read = super.read(buffer, offset, length);
      if (read > 0) {
        count(read);
      }
      return read;
    }

    private void count(final int read) throws ResponseSizeException {
      count += read;
      if (count > maxBytes) {
        throw new ResponseSizeException(maxSizeInMB);
      }
    }
  }
}
