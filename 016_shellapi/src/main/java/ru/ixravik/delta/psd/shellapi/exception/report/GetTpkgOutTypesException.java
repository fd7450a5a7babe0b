/*
 * ReportServiceException subtype with no state of its own; its constructors hand no arguments, a
 * message, a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetTpkgOutTypesException extends ReportServiceException {
    public GetTpkgOutTypesException() {
    }

    public GetTpkgOutTypesException(String message) {
        super(message);
    }

    public GetTpkgOutTypesException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetTpkgOutTypesException(Throwable cause) {
        super(cause);
    }
}
