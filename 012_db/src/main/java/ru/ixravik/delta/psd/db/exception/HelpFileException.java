/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class HelpFileException extends Exception {
    public HelpFileException(String message) {
        super(message);
    }
}
