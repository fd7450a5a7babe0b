/*
 * Checked exception signalling that a profile could not be created, with an optional message.
 */
package ru.ixravik.delta.psd.profile.exception;

/**
 * Исключения создания профиля
 */
public class ProfileException extends Exception {
    public ProfileException(String message) {
        super(message);
    }

    public ProfileException() {
    }
}
