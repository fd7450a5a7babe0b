package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for package sending failures.
 */
public class SendErrorException extends Exception {
    public SendErrorException(String message) {
        super(message);
    }
}
