/*
 * Checked exception holding just a message string; no cause is attached.
 */
package ru.ixravik.delta.psd.db.exception;

public class HelpNotFoundException extends Exception {
    public HelpNotFoundException(String message) {
        super(message);
    }
}
