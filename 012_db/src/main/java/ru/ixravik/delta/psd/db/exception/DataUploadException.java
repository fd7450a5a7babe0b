/*
 * Checked exception holding just a message string; no cause is attached.
 */
package ru.ixravik.delta.psd.db.exception;

public class DataUploadException extends Exception {
    public DataUploadException(String message) {
        super(message);
    }
}
