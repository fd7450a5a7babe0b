/*
 * ReportServiceException subtype with no state of its own; the four constructors pass nothing, a
 * message, a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class UpdateReportException extends ReportServiceException {
    public UpdateReportException() {
    }

    public UpdateReportException(String message) {
        super(message);
    }

    public UpdateReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateReportException(Throwable cause) {
        super(cause);
    }
}
