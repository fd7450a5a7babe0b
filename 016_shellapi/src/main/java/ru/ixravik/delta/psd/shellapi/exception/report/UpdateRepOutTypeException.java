/*
 * ReportServiceException subtype adding no fields or logic; each constructor hands its empty,
 * message, message-with-cause or cause arguments straight to the superclass constructor.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

public class UpdateRepOutTypeException extends ReportServiceException {
    public UpdateRepOutTypeException() {
    }

    public UpdateRepOutTypeException(String message) {
        super(message);
    }

    public UpdateRepOutTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateRepOutTypeException(Throwable cause) {
        super(cause);
    }
}
