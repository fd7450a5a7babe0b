/*
 * Checked exception, so callers must catch or declare it; it is built from either a message or a
 * cause.
 */
package ru.ixravik.delta.psd.profile.exception;

/**
 * Исключения получения параметров плагина
 */
public class GetParamsException extends Exception {
    public GetParamsException(String message) {
        super(message);
    }

    public GetParamsException(Throwable cause) {
        super(cause);
    }
}
