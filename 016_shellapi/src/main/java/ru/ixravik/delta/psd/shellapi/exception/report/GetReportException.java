/*
 * ReportServiceException subtype adding no fields; its four constructors forward nothing, a
 * message, a message and cause, or a cause upward unchanged.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetReportException extends ReportServiceException {
    public GetReportException() {
    }

    public GetReportException(String message) {
        super(message);
    }

    public GetReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetReportException(Throwable cause) {
        super(cause);
    }
}
