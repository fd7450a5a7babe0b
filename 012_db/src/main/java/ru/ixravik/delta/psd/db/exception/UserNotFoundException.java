/*
 * Checked exception holding just a message string; no cause is attached.
 */
package ru.ixravik.delta.psd.db.exception;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
