/*
 * Checked exception whose single constructor passes its message to Exception.
 */
package ru.ixravik.delta.psd.db.exception;

public class MenuTransformException extends Exception {
    public MenuTransformException(String message) {
        super(message);
    }
}
