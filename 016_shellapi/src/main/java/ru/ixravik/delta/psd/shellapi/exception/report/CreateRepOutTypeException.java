/*
 * ReportServiceException subtype that adds no fields or behaviour; each of its four constructors
 * forwards no arguments, a message, a message with cause, or a cause upward.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class CreateRepOutTypeException extends ReportServiceException {
    public CreateRepOutTypeException() {
    }

    public CreateRepOutTypeException(String message) {
        super(message);
    }

    public CreateRepOutTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateRepOutTypeException(Throwable cause) {
        super(cause);
    }
}
