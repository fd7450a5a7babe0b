/*
 * Checked exception whose single constructor passes its message to Exception.
 */
package ru.ixravik.delta.psd.db.exception;

public class SectionSaveException extends Exception {
    public SectionSaveException(String message) {
        super(message);
    }
}
