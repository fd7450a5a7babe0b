package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for asynchronous order creation failures. The cause constructors keep the underlying error.
 */
public class CreateOrderException extends Exception {
    public CreateOrderException() {
    }

    public CreateOrderException(String message) {
        super(message);
    }

    public CreateOrderException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateOrderException(Throwable cause) {
        super(cause);
    }
}
