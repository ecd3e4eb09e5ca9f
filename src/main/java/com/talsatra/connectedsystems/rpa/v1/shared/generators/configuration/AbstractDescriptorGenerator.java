/*
 * Holds the inputs shared by the field descriptor generators: a supplier of the integration
 * response, a localizer factory keyed by locale, the template that builds descriptors, the
 * execution context and the selected robot name. The subclasses shown here return an empty result
 * from generate when robot is null or empty.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.DescriptorGenerator;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Base class for fields descriptor generators
 */
public abstract class AbstractDescriptorGenerator implements DescriptorGenerator {

  protected Supplier<IntegrationResponse> responseSupplier;
  protected Function<Locale, TalsatraRPALocalizer> localizerFactory;
  protected ConfigurableTemplate template;
  protected final ExecutionContext executionContext;
  protected final String robot;

  public AbstractDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier, Function<Locale,
      TalsatraRPALocalizer> localizerFactory, ConfigurableTemplate template,
      ExecutionContext executionContext, String robot) {
    this.responseSupplier = responseSupplier;
    this.localizerFactory = localizerFactory;
    this.template = template;
    this.executionContext = executionContext;
    this.robot = robot;
  }
}
