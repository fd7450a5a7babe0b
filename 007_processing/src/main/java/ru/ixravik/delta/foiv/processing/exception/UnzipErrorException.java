/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class UnzipErrorException extends Exception {
    public UnzipErrorException() {
    }

    public UnzipErrorException(String message) {
        super(message);
    }

    public UnzipErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnzipErrorException(Throwable cause) {
        super(cause);
    }
}
