package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for package receiving failures.
 */
public class ReceiveErrorException extends Exception {
    public ReceiveErrorException(String message) {
        super(message);
    }
}
