/*
 * Checked exception extending Exception directly, unrelated by type to the classes it links.
 */
package ru.ixravik.delta.psd.db.exception;

/**
 * @see DataFileLoadException
 * @see DataFileLoadWarning
 */
public class ExternalFileLoadException extends Exception {
    public ExternalFileLoadException(String message) {
        super(message);
    }
}
