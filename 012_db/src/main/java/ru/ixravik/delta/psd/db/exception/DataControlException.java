/*
 * Checked exception built from a message alone, without any wrapped cause.
 */
package ru.ixravik.delta.psd.db.exception;

/**
 * Сомнительный контроль
 */
public class DataControlException extends Exception {
    public DataControlException(String message) {
        super(message);
    }
}
