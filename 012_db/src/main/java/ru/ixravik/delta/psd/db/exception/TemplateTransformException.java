/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class TemplateTransformException extends Exception {
    public TemplateTransformException(String message) {
        super(message);
    }
}
