package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for processing stopped before an asynchronous order finished.
 */
public class ProcessStopException extends Exception {
    public ProcessStopException(String message) {
        super(message);
    }
}
