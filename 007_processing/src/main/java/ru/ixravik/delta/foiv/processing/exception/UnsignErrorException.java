/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class UnsignErrorException extends Exception {
    public UnsignErrorException() {
    }

    public UnsignErrorException(String message) {
        super(message);
    }

    public UnsignErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsignErrorException(Throwable cause) {
        super(cause);
    }
}
