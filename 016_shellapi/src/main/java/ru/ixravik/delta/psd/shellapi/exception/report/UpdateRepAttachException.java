/*
 * ReportServiceException subtype with no state; its four constructors forward nothing, a message,
 * a message and cause, or a cause to the superclass unchanged.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class UpdateRepAttachException extends ReportServiceException {
    public UpdateRepAttachException() {
    }

    public UpdateRepAttachException(String message) {
        super(message);
    }

    public UpdateRepAttachException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateRepAttachException(Throwable cause) {
        super(cause);
    }
}
