/*
 * Checked exception built straight on Exception; each of its four constructors hands its arguments
 * (none, message, message with cause, cause) to the superclass unchanged.
 */
package ru.ixravik.delta.psd.shellapi.exception.logger;

public class LogActionBeginException extends Exception {
    public LogActionBeginException() {
    }

    public LogActionBeginException(String message) {
        super(message);
    }

    public LogActionBeginException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogActionBeginException(Throwable cause) {
        super(cause);
    }
}
