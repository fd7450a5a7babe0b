package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for an unavailable shell service (HTTP 503). The cause constructors keep the underlying error.
 */
public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException() {
    }

    public ServiceUnavailableException(String message) {
        super(message);
    }

    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceUnavailableException(Throwable cause) {
        super(cause);
    }
}
