/*
 * ReportServiceException subtype that adds nothing; each constructor forwards its empty, message,
 * message-and-cause or cause arguments unchanged to the superclass constructor.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class GetRepOutTypesException extends ReportServiceException {
    public GetRepOutTypesException() {
    }

    public GetRepOutTypesException(String message) {
        super(message);
    }

    public GetRepOutTypesException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetRepOutTypesException(Throwable cause) {
        super(cause);
    }
}
