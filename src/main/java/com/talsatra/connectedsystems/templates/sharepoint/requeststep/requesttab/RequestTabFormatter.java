package com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab;

import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;

/**
 * Base implementation of the request entity presented in the Request Tab.
 * 
 */
public class RequestTabFormatter<T extends HttpRequest> {
  private static final String[] BINARY_SUFFIXES = { "Bytes", "KB", "MB", "GB", "TB" };

  /**
   * @param httpRequest the {@link HttpRequest} to parse
   * @param localizer the request flow's {@link SharePointLocalizer} implementation
   * @return a formatted request suitable to display in the request tab
   */
  public Map<String, Object> createRequestTab(T httpRequest, SharePointLocalizer localizer) {
    // Insertion order is kept, so the tab lists URI, method and protocol first, then the headers
    // in request order.
    final Map<String, Object> requestMap = new LinkedHashMap<>();

    final RequestLine requestLine = httpRequest.getRequestLine();
    requestMap.put(localizer.getText("request.uri"), requestLine.getUri());
    requestMap.put(localizer.getText("request.method"), requestLine.getMethod());
    requestMap.put(localizer.getText("request.protocol"), requestLine.getProtocolVersion().toString());

    // Headers are keyed by raw name, so a repeated header keeps only its last value.
    Arrays.stream(httpRequest.getAllHeaders()).forEach(h -> requestMap.put(h.getName(), h.getValue()));

    return requestMap;
  }

  /**
   * Takes an number of bytes and returns a formatted binary units of measure String. 1 Binary Unit stands for 2^10 Bytes.
   * <ul>
   * <li>Bytes</li>
   * <li>KB</li>
   * <li>MB</li>
   * <li>GB</li>
   * <li>TB</li>
   * </ul>
   * 
   * @param val a double representing bytes. May be negative or have decimals
   * @param localizer the localizer used to translate the unit suffix
   * @return a formatted binary units of measure String
   */
  public static String toBinaryUnits(double val, SharePointLocalizer localizer) {
    String prefix = "";
    String suffix = "";

    boolean neg = val < 0.0;
    if (neg) {
      val = -val;
    }

    int index = 0;
    // Each division steps one unit up. For example, 1536 becomes 1.5 at index 1, giving "1.5 KB".
    while (val >= 1024) {
      index++;
      val /= 1024;
    }

    // Index 5 means the value reached 1024 TB or more, which has no suffix.
    if (index >= BINARY_SUFFIXES.length) {
      throw new IllegalArgumentException(".toBinaryUnits max size of 1023 TB exceeded; you sent: " + val);
    } else {

      // gracefully handle text direction
      final boolean isRTL = Locale.forLanguageTag("ar").equals(localizer.getTargetLocale());

      // Sizes under 1024 bytes are shown as "< 1 KB" rather than in bytes.
      if (index == 0) {
        prefix = isRTL ? " >" : "< ";
        index = 1;
        val = 1.0;
      }

      suffix = BINARY_SUFFIXES[index];
      suffix = localizer.getText(suffix);

      // This rounds to two decimals. For example, 1.2345 gives "1.23" and 2.0 gives "2.0", which
      // is trimmed below to "2".
      String value = (neg ? "-" : "") + Math.round(100 * val) / 100.0;
      if (value.endsWith(".0")) {
        value = value.substring(0, value.length() - 2); // lop off unneeded decimal
      }

      // Right-to-left output puts the suffix first and the mirrored marker last.
      return isRTL ? suffix + " " + value + prefix : prefix + value + " " + suffix;
    }
  }
}
