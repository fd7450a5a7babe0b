/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class ProcessResultException extends Exception {
    public ProcessResultException() {
    }

    public ProcessResultException(String message) {
        super(message);
    }

    public ProcessResultException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessResultException(Throwable cause) {
        super(cause);
    }
}
