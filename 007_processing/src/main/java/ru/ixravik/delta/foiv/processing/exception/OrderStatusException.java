package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for asynchronous order status request failures. The cause constructors keep the underlying error.
 */
public class OrderStatusException extends Exception {
    public OrderStatusException() {
    }

    public OrderStatusException(String message) {
        super(message);
    }

    public OrderStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    public OrderStatusException(Throwable cause) {
        super(cause);
    }
}
