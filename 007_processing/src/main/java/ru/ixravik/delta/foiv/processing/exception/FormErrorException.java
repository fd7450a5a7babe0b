package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for packages the shell reports in the form error state. The cause constructors keep the underlying error.
 */
public class FormErrorException extends Exception {
    public FormErrorException() {
    }

    public FormErrorException(String message) {
        super(message);
    }

    public FormErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public FormErrorException(Throwable cause) {
        super(cause);
    }
}
