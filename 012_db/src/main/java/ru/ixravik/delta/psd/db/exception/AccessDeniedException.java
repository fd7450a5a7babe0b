/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
