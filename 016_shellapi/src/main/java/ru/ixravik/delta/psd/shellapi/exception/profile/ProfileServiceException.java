/*
 * Checked exception for failures in getting profile parameters from the shell; its four
 * constructors match the public ones of Exception, so a cause can be wrapped.
 */
package ru.ixravik.delta.psd.shellapi.exception.profile;

/**
 * Базовое исключение ошибок получения параметров профиля из оболочки.
 */
public class ProfileServiceException extends Exception {
    public ProfileServiceException() {
    }

    public ProfileServiceException(String message) {
        super(message);
    }

    public ProfileServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProfileServiceException(Throwable cause) {
        super(cause);
    }
}
