package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.DescriptorGenerator;
import com.talsatra.connectedsystems.simplified.sdk.configuration.ConfigurableTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Parent class all of the descriptor generator implementations
 * Contains commonly required configuration parameters and operations
 */
public abstract class AbstractDescriptorGenerator implements DescriptorGenerator {
    /**
     * Subclasses call this supplier only inside generate(), after the robot check, so no lookup
     * happens while no robot is selected.
     */
    protected Supplier<IntegrationResponse> responseSupplier;
    protected Function<Locale, TalsatraRPALocalizer> localizerFactory;
    protected ConfigurableTemplate template;
    protected final ExecutionContext executionContext;
    /**
     * A null or empty id means no robot is selected, and every generator shown then returns
     * Optional.empty().
     */
    protected final String robot;

    /**
     * Creates a base descriptor generator
     *
     * @param responseSupplier the supplier of the integration response containing the data being used by this generator
     * @param localizerFactory a factory function using the template designer's locale to create an Talsatra RPA Localizer
     * @param template the connected system template being used to generate a property descriptor
     * @param executionContext connected system template execution context
     * @param robot Id of selected robot
     */
    public AbstractDescriptorGenerator(Supplier<IntegrationResponse> responseSupplier,
            Function<Locale, TalsatraRPALocalizer> localizerFactory,
            ConfigurableTemplate template,
            ExecutionContext executionContext,
            String robot) {
        // Nothing is checked here. A null or empty robot is accepted and handled later in
        // generate().
        this.responseSupplier = responseSupplier;
        this.localizerFactory = localizerFactory;
        this.template = template;
        this.executionContext = executionContext;
        this.robot = robot;
    }

}
