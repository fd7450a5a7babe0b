/*
 * Checked exception for file input/output failures, carrying only a message.
 */
package ru.ixravik.delta.foiv.common.exception;

public class FileIOException extends Exception {

    public FileIOException(String message) {
        super(message);
    }
}
