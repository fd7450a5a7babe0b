/*
 * Checked base exception for report registry failures; CreateReportException extends it, so a
 * handler for this type also catches that one.
 */
package ru.ixravik.delta.psd.shellapi.exception.report;

/**
 * Базовое исключение ошибок работы с реестром отчётов оболочки.
 */
public class ReportServiceException extends Exception {
    public ReportServiceException() {
    }

    public ReportServiceException(String message) {
        super(message);
    }

    public ReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportServiceException(Throwable cause) {
        super(cause);
    }
}
