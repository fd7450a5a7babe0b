/*
 * Checked exception that carries only a message, passed to Exception.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class FileProcessException extends Exception {
    public FileProcessException(String message) {
        super(message);
    }
}
