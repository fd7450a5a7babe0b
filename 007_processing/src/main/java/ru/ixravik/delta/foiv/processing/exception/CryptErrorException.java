package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for cryptographic processing failures. The cause constructors keep the underlying error.
 */
public class CryptErrorException extends Exception {
    public CryptErrorException() {
    }

    public CryptErrorException(String message) {
        super(message);
    }

    public CryptErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptErrorException(Throwable cause) {
        super(cause);
    }
}
