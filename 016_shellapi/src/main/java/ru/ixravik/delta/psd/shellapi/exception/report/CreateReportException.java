/*
 * Signals a failed report creation, carrying either a message or an underlying cause.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class CreateReportException extends ReportServiceException {
    public CreateReportException(String message) {
        super(message);
    }

    public CreateReportException(Throwable cause) {
        super(cause);
    }
}
