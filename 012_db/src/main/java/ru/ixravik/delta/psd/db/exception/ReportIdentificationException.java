/*
 * Checked exception holding just a message string; no cause is attached.
 */
package ru.ixravik.delta.psd.db.exception;

public class ReportIdentificationException extends Exception {
    public ReportIdentificationException(String message) {
        super(message);
    }
}
