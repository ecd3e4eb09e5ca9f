/*
 * Downloads one Drive file and hands the content stream back inside a DownloadResult. execute
 * first fetches the file's metadata and rejects folders. It then either exports a native Google
 * file to a concrete format or streams a regular file's bytes directly. The opened stream is kept
 * in a field so that close can release it, and a caller should close the executor once it has
 * finished reading the result.
 */
package com.talsatra.connectedsystems.googledrive.shared;

import com.talsatra.connectedsystems.googledrive.shared.download.DownloadResult;
import com.talsatra.connectedsystems.googledrive.shared.interfaces.Executor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadExecutor implements Executor<DownloadResult>, AutoCloseable {
    private final Drive drive;
    private final DownloadConfiguration downloadConfiguration;
    private final ExecutionContext context;
    /**
     * Set by execute and released by close; it stays null until a download stream has been opened.
     */
    private InputStream stream;
    static final String GOOGLE_MIME_TYPE = "application/vnd.google-apps";
    static final String GOOGLE_FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private DownloadExecutor(Drive drive, DownloadConfiguration downloadConfiguration, ExecutionContext context) {
        this.drive = drive;
        this.downloadConfiguration = downloadConfiguration;
        this.context = context;
    }

    public static DownloadExecutor create(Drive drive, DownloadConfiguration config, ExecutionContext context) {
        return new DownloadExecutor(drive, config, context);
    }

    public DownloadResult execute() throws InvocationException {
        try {
            File file = this.drive.files().get(this.downloadConfiguration.getFileId()).execute();
            // Must run before the native-type test, because the folder MIME type also starts with
            // the Google prefix and would otherwise be sent to export.
            this.checkIfFile(file.getMimeType());
            boolean isFileGoogleDoc = this.isMimeTypeGoogleDoc(file.getMimeType());
            this.stream = isFileGoogleDoc ? this.downloadGoogleDocument(file.getMimeType()) : this.downloadBinaryDocument();
            return new DownloadResult(file, this.stream, isFileGoogleDoc);
        } catch (IOException | MimeTypeNotProvidedException | InvalidFileTypeProvidedException | FileIdCorrespondsToFolderException e) {
            throw new InvocationException(e);
        }
    }

    // Google-native documents cannot be downloaded directly and must be exported to a concrete format
    private InputStream downloadGoogleDocument(String fileMimeType) throws IOException, InvalidFileTypeProvidedException, MimeTypeNotProvidedException {
        // A missing extension is filled in with the type's default; for example, a native
        // spreadsheet becomes "xlsx". This updates the shared configuration, so later calls to
        // asMap and the request details show the filled-in value.
        if (this.downloadConfiguration.getFileExtension() == null) {
            this.downloadConfiguration.setFileExtension(this.downloadConfiguration.getExtentionForGoogleMimeType(fileMimeType));
        }

        // Stops an explicit extension that is not in the table from reaching export, where it
        // would map to an empty export MIME type.
        this.assertValidFileExtention(this.downloadConfiguration.getFileExtension());
        Drive.Files.Export fileExport = this.drive.files().export(this.downloadConfiguration.getFileId(), this.downloadConfiguration.getExportMimeType());
        return fileExport.executeMediaAsInputStream();
    }

    private void assertValidFileExtention(String extention) throws InvalidFileTypeProvidedException {
        if (!DownloadConfiguration.fileExtensionToMimeTypeMap.containsKey(extention)) {
            throw new InvalidFileTypeProvidedException();
        }
    }

    private void checkIfFile(String mimeType) throws FileIdCorrespondsToFolderException {
        if (mimeType != null && mimeType.equals(GOOGLE_FOLDER_MIME_TYPE)) {
            throw new FileIdCorrespondsToFolderException();
        }
    }

    /**
     * Issues a second files().get for the same ID, this time downloading the media instead of the
     * metadata.
     */
    private InputStream downloadBinaryDocument() throws IOException {
        Drive.Files.Get fileGet = this.drive.files().get(this.downloadConfiguration.getFileId());
        return fileGet.executeMediaAsInputStream();
    }

    public Map<String, Object> getRequestDetails() {
        LinkedHashMap requestDetails = new LinkedHashMap();
        requestDetails.put("Configurations", this.downloadConfiguration.asMap());
        requestDetails.put("Token", "********");
        requestDetails.put("API", "Google Drive v3");

        // Fetches the metadata again to choose the method label. If that lookup fails, the
        // binary-download label is reported instead.
        try {
            String mimeType = this.drive.files().get(this.downloadConfiguration.getFileId()).execute().getMimeType();
            if (this.isMimeTypeGoogleDoc(mimeType)) {
                requestDetails.put("Method", "drive.files().export().exportMediaAsInputStream()");
            } else {
                requestDetails.put("Method", "drive.files().get().execute().executeMediaAsInputStream()");
            }
        } catch (IOException e) {
            requestDetails.put("Method", "drive.files().get().execute().executeMediaAsInputStream()");
        }

        return requestDetails;
    }

    private boolean isMimeTypeGoogleDoc(String mimeType) {
        // Uses a prefix match, so every native Google type, folders included, counts as native
        // here.
        return mimeType != null && mimeType.startsWith("application/vnd.google-apps");
    }

    /**
     * Errors while closing are ignored, so close never throws. It does nothing when no stream was
     * opened.
     */
    public void close() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException e) {
        }

    }
}
