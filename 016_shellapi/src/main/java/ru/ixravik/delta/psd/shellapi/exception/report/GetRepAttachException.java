/*
 * ReportServiceException subtype with no state; the four constructors forward nothing, a message,
 * a message and cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetRepAttachException extends ReportServiceException {
    public GetRepAttachException() {
    }

    public GetRepAttachException(String message) {
        super(message);
    }

    public GetRepAttachException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetRepAttachException(Throwable cause) {
        super(cause);
    }
}
