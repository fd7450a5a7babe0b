package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for signing failures.
 */
public class SignErrorException extends Exception {
    public SignErrorException(String message) {
        super(message);
    }
}
