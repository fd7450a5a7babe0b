/*
 * Checked exception, not a subclass of DataFileLoadException, carrying only a message.
 */
package ru.ixravik.delta.psd.db.exception;

/**
 * @see DataFileLoadException
 */
public class DataFileLoadWarning extends Exception {
    public DataFileLoadWarning(String message) {
        super(message);
    }
}
