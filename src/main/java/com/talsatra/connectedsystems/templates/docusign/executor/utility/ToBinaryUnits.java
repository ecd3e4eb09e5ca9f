package com.talsatra.connectedsystems.templates.docusign.executor.utility;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

/**
 * The ToBinaryUnits class has a single method in it,
 * toBinaryUnits, which takes a size in bytes and returns a string with no more than two decimal places in it
 * representing the file size in KB, MB, GB, or TB
 * <p>
 */
public class ToBinaryUnits {
  /**
   * Index i stands for 1024^i bytes. Values of 1024^5 or more exceed the table and are rejected
   * below.
   */
  private static final String[] BINARY_SUFFIXES = {"Bytes", "KB", "MB", "GB", "TB"};

  /**
   * Converts a data size in bytes and returns a string with which a user can understand by
   * displaying file size in the appropriate units. Will not return more than two decimal places.
   *
   * @param val Size in bytes
   * @return roundoff of size in localized KB/MB/GB/TB
   */
  public static String toBinaryUnits(final double val, Localizer localizer) {
    String prefix = "";
    double dblval = val;
    boolean neg = dblval < 0;
    if (neg) {
      dblval = -dblval;
    }
    int index = 0;
    // Example: 1536 / 1024 = 1.5 at index 1, which gives "1.5 KB".
    while (dblval >= 1024) {
      index++;
      dblval /= 1024;
    }
    // dblval should ideally only use prefixes up to "TB" (terabytes)
    if (index >= BINARY_SUFFIXES.length) {
      throw new IllegalArgumentException(
              ".toBinaryUnits max size of 1023 TB exceeded; you sent: "
                      + dblval);
    }
    boolean isRTL = Locale.forLanguageTag("ar").equals(localizer.getTargetLocale());
    // Sizes under 1024 bytes are never shown in bytes. They are shown as "< 1 KB", or "KB 1 >" for
    // Arabic.
    if (index == 0) {
      prefix = isRTL? " >":"< ";
      index = 1;
      dblval = 1.0;
    }
    String suffix = BINARY_SUFFIXES[index];
    suffix = localizer.getText(suffix);
    // Rounds to two decimals. For example, 1.23456 becomes 1.23. The sign is restored here because
    // the loop worked on the absolute value.
    String value = (neg ? "-" : "") + Math.round(100 * dblval) / 100.0d;
    // Whole numbers drop the trailing ".0", so 2048 bytes gives "2 KB".
    if (value.endsWith(".0")) {
      value = value.substring(0, value.length() - 2);
    }
    // For Arabic the suffix comes first and the "<" marker becomes a trailing ">".
    return isRTL ? (suffix  + " " + value + prefix) : (prefix + value + " " + suffix);
  }
}
