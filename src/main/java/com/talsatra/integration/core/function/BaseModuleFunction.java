package com.talsatra.integration.core.function;

import com.talsatra.integration.core.module.CoreModule;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the expression functions wired by Dagger: the object graph of the {@link CoreModule}
 * plus the function's own module (and any further modules) injects the function when it is
 * constructed. The platform services reach the graph through {@code coreModule.setDependencies}
 * on each call.
 *
 * @param <M> the function's module
 */
public abstract class BaseModuleFunction<M> {

  private static final String SAP_METRIC = "connector.execution.sap.";
  private static final String SHAREPOINT_METRIC = "connector.execution.sharepoint.";

  protected final CoreModule coreModule = new CoreModule();

  /**
   * @param modules further modules, or null
   */
  protected BaseModuleFunction(final M module, final Object... modules) {
    final List<Object> added = new ArrayList<Object>();
    added.add(module);
    if (modules != null) {
      added.addAll(Arrays.asList(modules));
    }
    ObjectGraph.create(coreModule).plus(added.toArray()).inject(this);
  }

  public static void recordSapFunctionMetric(final String functionName) {
    ProductMetricsAggregatedDataCollector.recordData(SAP_METRIC + functionName);
  }

  protected static void recordSharepointFunctionMetric(final String functionName) {
    ProductMetricsAggregatedDataCollector.recordData(SHAREPOINT_METRIC + functionName);
  }
}
