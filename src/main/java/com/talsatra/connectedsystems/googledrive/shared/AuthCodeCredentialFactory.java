/*
 * Builds an OAuth2 credential that sends the given access token as a Bearer Authorization header
 * over the supplied transport, configuring no token server or refresh token.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;

class AuthCodeCredentialFactory {
    AuthCodeCredentialFactory() {
    }

    public Credential create(HttpTransport transport, String accessToken) {
        Credential credentials = (new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())).setTransport(transport).build();
        credentials.setAccessToken(accessToken);
        return credentials;
    }
}
