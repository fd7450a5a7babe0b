package ru.ixravik.delta.psd.db.exception;

/**
 * @see DataFileLoadWarning
 * @see FileExtractZipException
 * @see ExternalFileLoadException
 */
public class DataFileLoadException extends Exception {
    /**
     * Unrelated by type to the warning and zip exceptions; one catch does not cover the others.
     */
    public DataFileLoadException(String message) {
        super(message);
    }
}
