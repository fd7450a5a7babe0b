package ru.ixravik.delta.foiv.profile.exception;

/**
 * Исключительная ситуация при открытии дополнительного мульти-профиля
 */
public class MultiProfileException extends Exception{
    public MultiProfileException(String message) {
        super(message);
    }
    /**
     * Without a message, getMessage() returns null.
     */
    public MultiProfileException() {
        super();
    }
}
