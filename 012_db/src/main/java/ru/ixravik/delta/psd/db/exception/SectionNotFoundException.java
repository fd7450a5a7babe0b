/*
 * Checked exception built from a message alone, without any wrapped cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class SectionNotFoundException extends Exception {
    public SectionNotFoundException(String message) {
        super(message);
    }
}
