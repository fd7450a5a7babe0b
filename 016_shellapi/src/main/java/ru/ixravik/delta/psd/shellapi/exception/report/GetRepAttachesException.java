/*
 * ReportServiceException subtype holding no extra state; its constructors pass no arguments, a
 * message, a message with cause, or a cause straight to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetRepAttachesException extends ReportServiceException {
    public GetRepAttachesException() {
    }

    public GetRepAttachesException(String message) {
        super(message);
    }

    public GetRepAttachesException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetRepAttachesException(Throwable cause) {
        super(cause);
    }
}
