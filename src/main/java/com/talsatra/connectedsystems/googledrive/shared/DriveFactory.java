package com.talsatra.connectedsystems.googledrive.shared;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

class DriveFactory {
    DriveFactory() {
    }

    /**
     * Drive client that parses JSON with Gson and reports the application name "Talsatra" to the
     * API.
     */
    public Drive create(HttpTransport transport, Credential credentials) {
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        return (new Drive.Builder(transport, jsonFactory, credentials)).setApplicationName("Talsatra").build();
    }
}
