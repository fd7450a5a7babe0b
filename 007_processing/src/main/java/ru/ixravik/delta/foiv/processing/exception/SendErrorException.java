package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for package sending failures. The cause constructors keep the underlying error.
 */
public class SendErrorException extends Exception {
    public SendErrorException() {
    }

    public SendErrorException(String message) {
        super(message);
    }

    public SendErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public SendErrorException(Throwable cause) {
        super(cause);
    }
}
