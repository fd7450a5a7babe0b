/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class DataSaveException extends Exception {
    public DataSaveException(String message) {
        super(message);
    }
}
