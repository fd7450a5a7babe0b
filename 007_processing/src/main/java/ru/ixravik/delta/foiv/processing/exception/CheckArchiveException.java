/*
 * Checked exception that carries only a message, passed to Exception.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class CheckArchiveException extends Exception {
    public CheckArchiveException(String message) {
        super(message);
    }
}
