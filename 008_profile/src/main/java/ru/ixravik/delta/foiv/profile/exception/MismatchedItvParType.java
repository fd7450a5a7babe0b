package ru.ixravik.delta.foiv.profile.exception;

/**
 * Исключительная ситуация при чтении из XML типа, не совпадающего со стандартным для данного profile
 */
public class MismatchedItvParType extends Exception{
    public MismatchedItvParType(String message) {
        super(message);
    }
    /**
     * Message-less form; getMessage() then returns null.
     */
    public MismatchedItvParType() {
        super();
    }
}
