package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for asynchronous order creation failures.
 */
public class CreateOrderException extends Exception {
    public CreateOrderException(String message) {
        super(message);
    }
}
