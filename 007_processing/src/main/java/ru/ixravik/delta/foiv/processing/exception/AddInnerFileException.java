/*
 * Checked exception with four constructors that pass an optional message and cause to Exception,
 * so callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class AddInnerFileException extends Exception {
    public AddInnerFileException() {
    }

    public AddInnerFileException(String message) {
        super(message);
    }

    public AddInnerFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public AddInnerFileException(Throwable cause) {
        super(cause);
    }
}
