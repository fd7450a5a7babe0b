package ru.ixravik.delta.psd.profile.exception;

/**
 * Исключения профиля, которые можно игнорировать
 */
public class ProfileWarnException extends Exception {
    /**
     * Not a subclass of ProfileException, so catching that type does not catch this one.
     */
    public ProfileWarnException(String message) {
        super(message);
    }
}
