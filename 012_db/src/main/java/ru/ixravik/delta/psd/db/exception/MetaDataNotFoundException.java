/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class MetaDataNotFoundException extends Exception {
    public MetaDataNotFoundException(String message) {
        super(message);
    }
}
