/*
 * ReportServiceException subtype with no fields; its four constructors hand nothing, a message, a
 * message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetRepOutTypeException extends ReportServiceException {
    public GetRepOutTypeException() {
    }

    public GetRepOutTypeException(String message) {
        super(message);
    }

    public GetRepOutTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetRepOutTypeException(Throwable cause) {
        super(cause);
    }
}
