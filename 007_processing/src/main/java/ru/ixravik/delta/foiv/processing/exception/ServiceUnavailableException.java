package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for an unavailable shell service (HTTP 503).
 */
public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
