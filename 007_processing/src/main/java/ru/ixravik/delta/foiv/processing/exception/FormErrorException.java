package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for packages the shell reports in the form error state.
 */
public class FormErrorException extends Exception {
    public FormErrorException(String message) {
        super(message);
    }
}
