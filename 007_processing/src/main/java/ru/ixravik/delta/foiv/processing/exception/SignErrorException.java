package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for signing failures. The cause constructors keep the underlying error.
 */
public class SignErrorException extends Exception {
    public SignErrorException() {
    }

    public SignErrorException(String message) {
        super(message);
    }

    public SignErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignErrorException(Throwable cause) {
        super(cause);
    }
}
