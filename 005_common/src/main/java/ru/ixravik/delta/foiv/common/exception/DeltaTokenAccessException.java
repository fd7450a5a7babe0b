/*
 * Checked exception for Delta token access errors, carrying only a message.
 */
package ru.ixravik.delta.foiv.common.exception;

public class DeltaTokenAccessException extends Exception {

    public DeltaTokenAccessException(String message) {
        super(message);
    }
}
