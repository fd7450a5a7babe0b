/*
 * Checked exception, not a warning channel, thrown with only a message.
 */
package ru.ixravik.delta.psd.db.exception;

public class DataUploadWarning extends Exception {
    public DataUploadWarning(String message) {
        super(message);
    }
}
