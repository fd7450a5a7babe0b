/*
 * Checked exception extending Exception directly, with no state of its own; its four constructors
 * pass nothing, a message, a message and cause, or a cause to Exception.
 */
package ru.ixravik.delta.psd.shellapi.exception.logger;

public class GetActionByIdException extends Exception {
    public GetActionByIdException() {
    }

    public GetActionByIdException(String message) {
        super(message);
    }

    public GetActionByIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetActionByIdException(Throwable cause) {
        super(cause);
    }
}
