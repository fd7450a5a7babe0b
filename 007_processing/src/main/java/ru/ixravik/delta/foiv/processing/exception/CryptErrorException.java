package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for cryptographic processing failures.
 */
public class CryptErrorException extends Exception {
    public CryptErrorException(String message) {
        super(message);
    }
}
