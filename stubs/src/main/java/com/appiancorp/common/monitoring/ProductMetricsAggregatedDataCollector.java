// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts product usage events by key.
 */
public final class ProductMetricsAggregatedDataCollector {

  private static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<String, LongAdder>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static void recordData(final String key) {
    COUNTS.computeIfAbsent(key, k -> new LongAdder()).increment();
  }
}
