/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class CreateTpkgException extends Exception {
    public CreateTpkgException() {
    }

    public CreateTpkgException(String message) {
        super(message);
    }

    public CreateTpkgException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateTpkgException(Throwable cause) {
        super(cause);
    }
}
