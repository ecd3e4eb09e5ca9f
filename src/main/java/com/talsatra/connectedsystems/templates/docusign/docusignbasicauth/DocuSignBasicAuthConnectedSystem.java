/*
 * Defines a connected-system template for DocuSign user ID and password authentication: it
 * declares the designer form and tests a connection with the saved values. The connection test
 * reads those values into BasicAuthInputs and first reports every blank required field. Only when
 * none are blank does it hand the inputs to a DocuSignBasicAuthenticator, whose design error is
 * turned into one newline-joined message. The localizer factory and authenticator are fixed at
 * construction, either injected or built with DocuSignLocalizer and a size-limited HTTP client
 * made from each call's proxy data.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignbasicauth;

import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.docusign.DocuSignLocalizer;
import com.talsatra.connectedsystems.templates.shared.BasicAuthResponse;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * DocuSign basic auth Connected System
 */
@TemplateId(name = "DocuSignBasicAuthConnectedSystem")
public class DocuSignBasicAuthConnectedSystem extends SimpleTestableConnectedSystemTemplate {

    /**
     * Turns a locale into a localizer. This class calls it afresh for each form build and each
     * missing-field check, always with the designer locale.
     */
    private final Function<Locale, Localizer> localizerFactory;
    /**
     * Sends the live request, and is reached only after the local field checks in testConnection
     * pass.
     */
    private final DocuSignBasicAuthenticator docuSignBasicAuthenticator;

    /**
     * Visible for testing
     * @param docuSignBasicAuthenticator DocuSign Authenticator
     * @param localizerFactory Localizer factory
     */
    @VisibleForTesting
    public DocuSignBasicAuthConnectedSystem(DocuSignBasicAuthenticator docuSignBasicAuthenticator, Function<Locale, Localizer> localizerFactory) {
        this.docuSignBasicAuthenticator = docuSignBasicAuthenticator;
        this.localizerFactory = localizerFactory;
    }

    /**
     * Constructor
     */
    public DocuSignBasicAuthConnectedSystem() {
        // The authenticator built below receives this same factory, so its error text comes from
        // the same localizer class as the form labels.
        this.localizerFactory = DocuSignLocalizer::new;
        // The HTTP client factory builds a new SizeLimitedInternalHttpClient from the proxy data
        // of each call, and the authenticator closes that client when its request ends.
        this.docuSignBasicAuthenticator = new DocuSignBasicAuthenticator(
                (proxyConfigurationData ->
                        new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData))),
                new ResponseParser(),
                localizerFactory);
    }

    /**
     * Returns the SimpleConfiguration for this SimpleConnectedSystemTemplate to use during execution.
     */
    @Override
    protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
        // Every label, instruction and the authInfo text below come from the designer locale.
        Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        // authInfo is read-only and gets its value from the setValue call below, not from the
        // user. The keys instanceURL, accountID, userID, password and integrationKey must match
        // the keys BasicAuthInputs.fromConnectedSystem reads, or those inputs come back unset.
        return configuration.setProperties(
                textProperty("authInfo")
                        .isReadOnly(true)
                        .build(),
                textProperty("instanceURL")
                        .label(localizer.getText("connectedsystem.instanceURL.label"))
                        .isRequired(true)
                        .isImportCustomizable(true)
                        .placeholder("https://demo.docusign.net")
                        .build(),
                textProperty("accountID")
                        .label(localizer.getText("connectedsystem.accountID.label"))
                        .instructionText(localizer.getText("connectedsystem.accountID.instructions"))
                        .isRequired(true)
                        .isImportCustomizable(true)
                        .build(),
                textProperty("userID")
                        .label(localizer.getText("connectedsystem.userID.label"))
                        .instructionText(localizer.getText("connectedsystem.userID.instructions"))
                        .isRequired(true)
                        .isImportCustomizable(true)
                        .build(),
                encryptedTextProperty("password")
                        .label(localizer.getText("connectedsystem.password.label"))
                        .isRequired(true)
                        .isImportCustomizable(true)
                        .build(),
                textProperty("integrationKey")
                        .label(localizer.getText("connectedsystem.integrationKey.label"))
                        .instructionText(localizer.getText("connectedsystem.integrationKey.instructions"))
                        .isRequired(true)
                        .isImportCustomizable(true)
                        .build()
        ).setValue("authInfo", localizer.getText("connectedsystem.authInfo.instructions"));
    }

    /**
     * Validates locally before any network call. For example, with accountID and password blank,
     * the result carries two messages, account ID then password, following the fixed order of
     * checkMissingFields, and no request is sent.
     */
    @Override
    protected TestConnectionResult testConnection(SimpleConfiguration configuration, ExecutionContext executionContext) {
        BasicAuthInputs inputs = BasicAuthInputs.fromConnectedSystem(configuration);
        List<String> errorList = checkMissingFields(executionContext, inputs);

        if (!errorList.isEmpty()) {
            return TestConnectionResult.error(errorList);
        }

        // A non-200 status, an empty users list, or an exception the authenticator catches comes
        // back as an unsuccessful response. Its design error is then rendered into text by
        // generateErrorResponse.
        BasicAuthResponse<IntegrationError> authResponse = docuSignBasicAuthenticator.getAuthResponse(inputs, executionContext);
        if (authResponse.isSuccess()) {
            return TestConnectionResult.success();
        } else {
            return TestConnectionResult.error(generateErrorResponse(authResponse));
        }
    }

    /**
     * Adds one localized message for each field that is null or empty, in the order instance URL,
     * account ID, integration key, password, user ID. A value of only spaces counts as present,
     * and an empty list means all five fields are filled.
     */
    private List<String> checkMissingFields(ExecutionContext executionContext, BasicAuthInputs inputs) {
        Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
        List<String> errorList = new ArrayList<>();

        if (Strings.isNullOrEmpty(inputs.getInstanceURL())) {
            errorList.add(designerLocalizer.getText("connectedsystem.validationError.instanceurl"));
        }
        if (Strings.isNullOrEmpty(inputs.getAccountID())) {
            errorList.add(designerLocalizer.getText("connectedsystem.validationError.accountid"));
        }
        if (Strings.isNullOrEmpty(inputs.getIntegrationKey())) {
            errorList.add(designerLocalizer.getText("connectedsystem.validationError.integrationkey"));
        }
        if (Strings.isNullOrEmpty(inputs.getPassword())) {
            errorList.add(designerLocalizer.getText("connectedsystem.validationError.password"));
        }
        if (Strings.isNullOrEmpty(inputs.getUserID())) {
            errorList.add(designerLocalizer.getText("connectedsystem.validationError.userid"));
        }

        return errorList;
    }

    /**
     * Joins the design error's title and message, plus its detail when that is non-null and
     * non-empty, using newlines. For example, title "Unauthorized", message "Bad credentials" and
     * an empty detail give "Unauthorized\nBad credentials".
     */
    private String generateErrorResponse(BasicAuthResponse<IntegrationError> authResponse) {
        IntegrationError designError = authResponse.getDesignError();

        List<String> errorList = new ArrayList<>();
        errorList.add(designError.getTitle());
        errorList.add(designError.getMessage());
        String detail = designError.getDetail();
        if (detail != null && !detail.isEmpty()) {
            errorList.add(detail);
        }

        return String.join("\n", errorList);
    }
}
