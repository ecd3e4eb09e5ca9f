/*
 * Holds the six certificate-credential settings of a connected system and serves them through the
 * AbstractClientCredentialInputs getters that the authenticator and JWTHelper read.
 * fromConnectedSystem looks up each value by its configuration key and fills a new instance
 * through chained setters that each return this. This credential type has no client secret.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.AbstractClientCredentialInputs;

public class CertificateCredentialsInput extends AbstractClientCredentialInputs {
    /**
     * Used twice: its scheme, host and port become the token scope, and during validation the URL
     * itself is requested.
     */
    private String instanceUrl;
    private String applicationId;
    private String directoryId;
    /**
     * Hex text; JWTHelper decodes it to bytes for the x5t header.
     */
    private String thumbprint;
    /**
     * PEM text, which may arrive with its line breaks turned into spaces; JWTHelper restores the
     * line breaks before parsing.
     */
    private String privateKey;
    /**
     * Only needed for encrypted keys; JWTHelper treats null as an empty password.
     */
    private String password;

    /**
     * Each value is read by its exact property key, e.g. "directoryId"; a renamed key in the
     * connected system would leave the matching field null.
     */
    public static AbstractClientCredentialInputs fromConnectedSystem(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
        final SimpleConfiguration connectedSystem = SimpleConfiguration.from(configDescriptor, null, executionContext);
        return new CertificateCredentialsInput()
                .setInstanceUrl(connectedSystem.getValue("instanceUrl"))
                .setApplicationId(connectedSystem.getValue("applicationId"))
                .setDirectoryId(connectedSystem.getValue("directoryId"))
                .setThumbprint(connectedSystem.getValue("thumbprint"))
                .setPrivateKey(connectedSystem.getValue("privateKey"))
                .setPassword(connectedSystem.getValue("password"));

    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }
    public CertificateCredentialsInput setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    @Override
    public String getDirectoryId() {
        return directoryId;
    }

    public CertificateCredentialsInput setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    @Override
    public String getInstanceUrl() {
        return instanceUrl;
    }

    /**
     * A certificate credential has no secret, so shared code must not call this getter on this
     * input or it gets UnsupportedOperationException.
     */
    @Override
    public String getClientSecret() {
        throw new UnsupportedOperationException();
    }

    public CertificateCredentialsInput setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
        return this;
    }

    @Override
    public String getThumbprint() {
        return thumbprint;
    }

    public CertificateCredentialsInput setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    @Override
    public String getPrivateKey(){
        return privateKey;
    }

    public CertificateCredentialsInput setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    @Override
    public String getPassword(){
        return password;
    }

    public CertificateCredentialsInput setPassword(String password) {
        this.password = password;
        return this;
    }
}
