/*
 * ReportServiceException subtype with no fields; its four constructors pass nothing, a message, a
 * message with cause, or a cause unchanged to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class CreateRepAttachException extends ReportServiceException {
    public CreateRepAttachException() {
    }

    public CreateRepAttachException(String message) {
        super(message);
    }

    public CreateRepAttachException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateRepAttachException(Throwable cause) {
        super(cause);
    }
}
