/*
 * Checked exception whose four constructors forward an optional message and cause to Exception, so
 * callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class PackageInfoException extends Exception {
    public PackageInfoException() {
    }

    public PackageInfoException(String message) {
        super(message);
    }

    public PackageInfoException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageInfoException(Throwable cause) {
        super(cause);
    }
}
