/*
 * Checked exception extending Exception directly, carrying only a message text.
 */
package ru.ixravik.delta.psd.db.exception;

/**
 * @see DataFileLoadException
 */
public class FileExtractZipException extends Exception {
    public FileExtractZipException(String message) {
        super(message);
    }
}
