/*
 * Checked exception holding just a message string; no cause is attached.
 */
package ru.ixravik.delta.psd.db.exception;

public class BanksNotFoundException extends Exception {
    public BanksNotFoundException(String message) {
        super(message);
    }
}
