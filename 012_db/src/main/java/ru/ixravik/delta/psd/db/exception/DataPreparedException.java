/*
 * Checked exception whose single constructor passes its message to Exception.
 */
package ru.ixravik.delta.psd.db.exception;

public class DataPreparedException extends Exception {
    public DataPreparedException(String message) {
        super(message);
    }
}
