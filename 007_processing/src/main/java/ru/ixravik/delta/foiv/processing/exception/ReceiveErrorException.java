package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for package receiving failures. The cause constructors keep the underlying error.
 */
public class ReceiveErrorException extends Exception {
    public ReceiveErrorException() {
    }

    public ReceiveErrorException(String message) {
        super(message);
    }

    public ReceiveErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReceiveErrorException(Throwable cause) {
        super(cause);
    }
}
