/*
 * Picks the SharePoint authenticator for a connected system configuration. Each factory builds one
 * certificate-based and one client-credentials authenticator. Both get the same wiring: an HTTP
 * client factory that turns the call's proxy configuration data into a size-limited client, and
 * their own ResponseParser. getAuthenticator then returns one of these two held instances, chosen
 * by the template key.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.bootstrap.http.SizeLimitedInternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds.CertificateCredentialsAuthenticator;

public class CredentialsAuthenticatorFactory {

    private final CertificateCredentialsAuthenticator certificateCredentialsAuthenticator;
    /**
     * Built when the field is initialized, before the constructor body runs; the certificate
     * authenticator gets the same client factory and parser wiring in the constructor.
     */
    private final ClientCredentialsAuthenticator clientCredentialsAuthenticator =
            new ClientCredentialsAuthenticator(proxyConfigurationData -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData)),
                    new ResponseParser());

    public static final String CERT_CS_TEMPLATE_KEY = "SharePointClientCredentialsCertificate";

    private CredentialsAuthenticatorFactory(){
        this.certificateCredentialsAuthenticator = new CertificateCredentialsAuthenticator(
                proxyConfigurationData -> new SizeLimitedInternalHttpClient(ProxyDataConverter.convert(proxyConfigurationData)),
                new ResponseParser());
    }

    /**
     * Every call returns a new factory, so authenticator instances are shared only among calls
     * made on the same factory.
     */
    public static CredentialsAuthenticatorFactory get(){
        return new CredentialsAuthenticatorFactory();
    }

    public CredentialsAuthenticator getAuthenticator(ConfigurationDescriptor connectedSystemConfiguration){
        // The match ignores case, so "sharepointclientcredentialscertificate" also selects the
        // certificate flow; any other key falls through to client credentials.
        if(connectedSystemConfiguration.getConnectedSystemTemplateKey().equalsIgnoreCase(CERT_CS_TEMPLATE_KEY)){
            return certificateCredentialsAuthenticator;
        }
        return clientCredentialsAuthenticator;
    }

}
