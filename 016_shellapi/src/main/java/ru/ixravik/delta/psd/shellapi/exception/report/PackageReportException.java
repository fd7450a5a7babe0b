/*
 * ReportServiceException subtype holding no extra fields; the four constructors forward nothing, a
 * message, a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class PackageReportException extends ReportServiceException {
    public PackageReportException() {
    }

    public PackageReportException(String message) {
        super(message);
    }

    public PackageReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageReportException(Throwable cause) {
        super(cause);
    }
}
