/*
 * Checked exception raised on download when the requested ID names a folder.
 */
package com.talsatra.connectedsystems.googledrive.shared;

public class FileIdCorrespondsToFolderException extends Exception {
}
