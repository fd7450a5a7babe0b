/*
 * Checked exception built from a message alone, without any wrapped cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class UserOrGroupAlreadyExistsException extends Exception {
    public UserOrGroupAlreadyExistsException(String message) {
        super(message);
    }
}
