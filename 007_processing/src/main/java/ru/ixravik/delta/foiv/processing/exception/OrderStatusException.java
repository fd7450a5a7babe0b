package ru.ixravik.delta.foiv.processing.exception;

/**
 * Checked exception for asynchronous order status request failures.
 */
public class OrderStatusException extends Exception {
    public OrderStatusException(String message) {
        super(message);
    }
}
