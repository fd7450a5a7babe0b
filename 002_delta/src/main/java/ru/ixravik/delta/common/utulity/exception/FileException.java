/*
 * Checked exception with an optional message; the no-argument constructor leaves it null.
 */
package ru.ixravik.delta.common.utulity.exception;

public class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }

    public FileException() {

    }
}
