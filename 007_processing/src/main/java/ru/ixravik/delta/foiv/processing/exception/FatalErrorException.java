package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for packages the shell reports in the fatal error state. The cause constructors keep the underlying error.
 */
public class FatalErrorException extends Exception {
    public FatalErrorException() {
    }

    public FatalErrorException(String message) {
        super(message);
    }

    public FatalErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public FatalErrorException(Throwable cause) {
        super(cause);
    }
}
