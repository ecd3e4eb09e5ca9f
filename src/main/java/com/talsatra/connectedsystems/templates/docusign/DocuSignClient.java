/*
 * Runs one integration operation by building an executor from the configuration, wrapping it in an
 * IntegrationInvoker and returning the invoker's response. Both public entry points follow the
 * same steps. The executor factory receives the HTTP client factory, configuration, context and
 * localizer factory. A new invoker is made per call from the execution context, and errors are
 * mapped by a DocuSignExceptionToIntegrationErrorMapper. The two entry points differ only in how
 * results and response details are rendered: generic HTTP mappers for FormattedHttpResponse
 * results, and caller-supplied mappers for DownloadResult.
 */
package com.talsatra.connectedsystems.templates.docusign;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DownloadResult;
import com.talsatra.connectedsystems.templates.docusign.interfaces.Executor;
import com.talsatra.connectedsystems.templates.docusign.interfaces.ExecutorFactory;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.shared.GenericDetailsProvider;
import com.talsatra.connectedsystems.templates.shared.GenericSuccessMapper;
import com.talsatra.invocation.IntegrationInvoker;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * TConfig is whatever runtime configuration the executor factory accepts. The three factory fields
 * are fixed at construction and reused across calls, so one client can serve many operations.
 */
public class DocuSignClient<TConfig, TExecutor extends Executor> {

	private final ExecutorFactory<TConfig, TExecutor> executorFactory;
	private final Function<ExecutionContext, IntegrationInvoker> invokerFactory;
	private final Function<Locale, Localizer> localizerFactory;

	public DocuSignClient(ExecutorFactory<TConfig, TExecutor> executorFactory) {
		this.executorFactory = executorFactory;
		// Production wiring: each call gets a fresh IntegrationInvoker, and localizers read the
		// DocuSign text bundle.
		this.invokerFactory = IntegrationInvoker::new;
		this.localizerFactory = DocuSignLocalizer::new;
	}

	@VisibleForTesting
	public DocuSignClient(final ExecutorFactory<TConfig, TExecutor> executorFactory,
			final Function<ExecutionContext, IntegrationInvoker> invokerFactory,
			final Function<Locale, Localizer> localizerFactory) {
		// Lets tests replace invoker and localizer creation while keeping the executor factory.
		this.executorFactory = executorFactory;
		this.invokerFactory = invokerFactory;
		this.localizerFactory = localizerFactory;
	}

	/**
	 * Executes an integration operation. Returns a Generic Response
	 *
	 * @param httpClientFactory Factory for making requests to external system
	 * @param executionContext  Contains fixed context required by the Integration
	 *                          Operation
	 * @param configuration     Runtime configuration for the call
	 */
	public IntegrationResponse executeIntegrationOperation(
			final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
			ExecutionContext executionContext, TConfig configuration) {
		// The executor is assigned as one producing FormattedHttpResponse, so this overload fits
		// only configurations whose executor returns that type. The download overload covers
		// DownloadResult.
		final Executor<FormattedHttpResponse> executor = executorFactory.create(httpClientFactory, configuration,
				executionContext, localizerFactory);
		return executeWithGenerics(executor::execute, executor, executionContext);
	}

	/**
	 * Executes an integration operation for download document operation.
	 *
	 * @param httpClientFactory       Factory for making requests to external system
	 * @param executionContext        Contains fixed context required by the
	 *                                Integration Operation
	 * @param downloadDocumentDetails Customised response details provider for
	 *                                download document
	 * @param downloadSuccessMapper   Customised response success mapper for
	 *                                download document
	 * @param configuration           Runtime configuration for the call
	 */
	public IntegrationResponse executeIntegrationOperation(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
			ExecutionContext executionContext, ResponseDetailsProvider<DownloadResult> downloadDocumentDetails,
			SuccessMapper<DownloadResult> downloadSuccessMapper, TConfig configuration) {
		final Executor<DownloadResult> executor = executorFactory.create(httpClientFactory, configuration,
				executionContext, localizerFactory);
		// Same flow as executeWithGenerics, but the caller's details provider and success mapper
		// replace the generic ones, since a DownloadResult carries a document rather than a
		// formatted HTTP body.
		final IntegrationInvoker<DownloadResult> invoker = invokerFactory.apply(executionContext);
		ExceptionMapper errorMapper = new DocuSignExceptionToIntegrationErrorMapper(executionContext, localizerFactory);
		return invoker.invoke(executor::execute, executor, downloadDocumentDetails, downloadSuccessMapper, errorMapper);
	}

	private IntegrationResponse executeWithGenerics(InvokerDelegate<FormattedHttpResponse> delegate,
			Executor<FormattedHttpResponse> executor, ExecutionContext executionContext) {
		final IntegrationInvoker<FormattedHttpResponse> invoker = invokerFactory.apply(executionContext);
		// Response details are localized for the designer locale, while the error mapper below
		// builds localizers for both the designer and the execution locale.
		GenericDetailsProvider genericDetailsProvider = new GenericDetailsProvider(
				localizerFactory.apply(executionContext.getDesignerLocale()));
		// The success mapper is given the executor itself, so how it renders a
		// FormattedHttpResponse can depend on that executor.
		GenericSuccessMapper genericSuccessMapper = new GenericSuccessMapper(executor);
		ExceptionMapper errorMapper = new DocuSignExceptionToIntegrationErrorMapper(executionContext, localizerFactory);
		return invoker.invoke(delegate, executor, genericDetailsProvider, genericSuccessMapper, errorMapper);
	}
}
