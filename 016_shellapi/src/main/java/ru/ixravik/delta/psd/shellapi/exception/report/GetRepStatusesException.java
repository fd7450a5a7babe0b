/*
 * ReportServiceException subtype with no state; the four constructors pass no arguments, a
 * message, a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetRepStatusesException extends ReportServiceException {
    public GetRepStatusesException() {
    }

    public GetRepStatusesException(String message) {
        super(message);
    }

    public GetRepStatusesException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetRepStatusesException(Throwable cause) {
        super(cause);
    }
}
