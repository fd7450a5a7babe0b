/*
 * ReportServiceException subtype that adds no fields or behaviour; each of its four constructors
 * passes no arguments, a message, a message together with a cause, or a cause straight to the
 * superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class PackageReportForPersonalCabinetException extends ReportServiceException {
    public PackageReportForPersonalCabinetException() {
    }

    public PackageReportForPersonalCabinetException(String message) {
        super(message);
    }

    public PackageReportForPersonalCabinetException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageReportForPersonalCabinetException(Throwable cause) {
        super(cause);
    }
}
