/*
 * Checked exception, not an Error subclass, holding only a message.
 */
package ru.ixravik.delta.psd.db.exception;

public class DataUploadError extends Exception {
    public DataUploadError(String message) {
        super(message);
    }
}
