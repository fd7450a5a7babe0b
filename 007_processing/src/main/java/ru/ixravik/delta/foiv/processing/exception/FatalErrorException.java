package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for packages the shell reports in the fatal error state.
 */
public class FatalErrorException extends Exception {
    public FatalErrorException(String message) {
        super(message);
    }
}
