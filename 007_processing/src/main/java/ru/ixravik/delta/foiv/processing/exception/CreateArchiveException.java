/*
 * Checked exception that carries only a message, passed to Exception.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class CreateArchiveException extends Exception {
    public CreateArchiveException(String message) {
        super(message);
    }
}
