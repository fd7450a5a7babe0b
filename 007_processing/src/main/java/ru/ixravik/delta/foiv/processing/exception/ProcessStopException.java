package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for processing stopped before an asynchronous order finished. The cause constructors keep the underlying error.
 */
public class ProcessStopException extends Exception {
    public ProcessStopException() {
    }

    public ProcessStopException(String message) {
        super(message);
    }

    public ProcessStopException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessStopException(Throwable cause) {
        super(cause);
    }
}
