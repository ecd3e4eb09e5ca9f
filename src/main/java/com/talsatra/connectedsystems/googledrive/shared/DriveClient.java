/*
 * Runs one Google Drive operation through the shared integration invoker. For each call it builds
 * a fresh Drive client from the context's proxy settings and access token. It then asks the
 * executor factory for an executor bound to that client and to the operation's configuration.
 * Finally it hands the executor to a new IntegrationInvoker together with success, response-detail
 * and error mappers. The executor serves both as the work to run and as the source of request
 * details.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.googledrive.shared.interfaces.ExecutorFactory;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.invocation.IntegrationInvoker;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.talsatra.invocation.generics.GenericSuccessMapper;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.drive.Drive;
import com.google.common.annotations.VisibleForTesting;

import java.util.function.Function;

public class DriveClient<TConfig, TResult, TExecutor extends Executor<TResult>> {
    private final ExecutorFactory<TConfig, TExecutor> executorFactory;
    private final AuthCodeCredentialFactory authCodeCredentialFactory;
    private final DriveFactory driveFactory;
    private final HttpTransportFactory transportFactory;
    /**
     * Creates a new invoker for each call, using that call's execution context, so each invocation
     * receives its own context.
     */
    private final Function<ExecutionContext, IntegrationInvoker<TResult>> invokerFactory;

    public DriveClient(ExecutorFactory<TConfig, TExecutor> executorFactory) {
        this(executorFactory, new LimitedHttpTransportFactory());
    }

    public DriveClient(ExecutorFactory<TConfig, TExecutor> executorFactory, HttpTransportFactory transportFactory) {
        this.transportFactory = transportFactory;
        this.authCodeCredentialFactory = new AuthCodeCredentialFactory();
        this.driveFactory = new DriveFactory();
        this.executorFactory = executorFactory;
        this.invokerFactory = new Function<ExecutionContext, IntegrationInvoker<TResult>>() {
            public IntegrationInvoker<TResult> apply(ExecutionContext context) {
                return new IntegrationInvoker(context);
            }
        };
    }

    /**
     * Lets tests inject the credential and Drive factories, so no real client or token has to be
     * built.
     */
    @VisibleForTesting
    public DriveClient(ExecutorFactory<TConfig, TExecutor> executorFactory, AuthCodeCredentialFactory credentialFactory, DriveFactory driveFactory, HttpTransportFactory transportFactory) {
        this.authCodeCredentialFactory = credentialFactory;
        this.driveFactory = driveFactory;
        this.transportFactory = transportFactory;
        this.executorFactory = executorFactory;
        this.invokerFactory = new Function<ExecutionContext, IntegrationInvoker<TResult>>() {
            public IntegrationInvoker<TResult> apply(ExecutionContext context) {
                return new IntegrationInvoker(context);
            }
        };
    }

    /**
     * Uses generic response and success mappers that are localized to the designer's locale.
     */
    public IntegrationResponse executeIntegrationOperation(ExecutionContext executionContext, TConfig configuration) {
        Drive drive = this.getDrive(executionContext);
        // The executor is created after the Drive client because it is bound to that client and to
        // this call's configuration and context.
        Executor<TResult> executor = this.executorFactory.create(drive, configuration, executionContext);
        return this.executeWithGenerics(executor::execute, executor, executionContext);
    }

    /**
     * Variant for operations that supply their own response-detail and success mappers; only the
     * error mapper is fixed here.
     */
    public IntegrationResponse executeIntegrationOperation(ExecutionContext executionContext, TConfig configuration, ResponseDetailsProvider<TResult> responseDetailsProvider, SuccessMapper<TResult> successMapper) {
        Drive drive = this.getDrive(executionContext);
        Executor<TResult> executor = this.executorFactory.create(drive, configuration, executionContext);
        IntegrationInvoker<TResult> invoker = this.invokerFactory.apply(executionContext);
        // The mapper receives GoogleDriveLocalizer::createInstance as a factory rather than a
        // built localizer.
        ExceptionMapper errorMapper = new GoogleDriveExceptionMapper(executionContext, GoogleDriveLocalizer::createInstance);
        return invoker.invoke(executor::execute, executor, responseDetailsProvider, successMapper, errorMapper);
    }

    /**
     * The delegate is the executor's execute method, and the request-details provider is that same
     * executor, so both describe one configured operation.
     */
    private IntegrationResponse executeWithGenerics(InvokerDelegate<TResult> delegate, RequestDetailsProvider requestDetailsProvider, ExecutionContext executionContext) {
        IntegrationInvoker<TResult> invoker = this.invokerFactory.apply(executionContext);
        GoogleDriveLocalizer googleDriveLocalizer = GoogleDriveLocalizer.createInstance(executionContext.getDesignerLocale());
        GenericResponseDetailsProvider<TResult> genericResponseDetailsProvider = new GenericResponseDetailsProvider(googleDriveLocalizer);
        GenericSuccessMapper<TResult> genericSuccessMapper = new GenericSuccessMapper();
        ExceptionMapper errorMapper = new GoogleDriveExceptionMapper(executionContext, GoogleDriveLocalizer::createInstance);
        return invoker.invoke(delegate, requestDetailsProvider, genericResponseDetailsProvider, genericSuccessMapper, errorMapper);
    }

    /**
     * The transport is built first because both the credential and the Drive client need it, so
     * they share one proxied transport for each call.
     */
    private Drive getDrive(ExecutionContext executionContext) {
        ProxyConfigData proxyConfigData = ProxyDataConverter.convert(executionContext.getProxyConfigurationData());
        HttpTransport transport = this.transportFactory.create(proxyConfigData);
        Credential credentials = this.authCodeCredentialFactory.create(transport, executionContext.getAccessToken().get());
        return this.driveFactory.create(transport, credentials);
    }
}
