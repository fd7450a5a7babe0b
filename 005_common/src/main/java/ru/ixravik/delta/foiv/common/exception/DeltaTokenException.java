/*
 * Checked exception for Delta token errors, carrying only a message.
 */
package ru.ixravik.delta.foiv.common.exception;

public class DeltaTokenException extends Exception {

    public DeltaTokenException(String message) {
        super(message);
    }
}
