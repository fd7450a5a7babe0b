/*
 * Checked exception for failures while opening a profile, with or without a message.
 */
package ru.ixravik.delta.foiv.profile.exception;

/**
 * Исключительная ситуация при открытии профиля
 */
public class ProfileException extends Exception{
    public ProfileException(String message) {
        super(message);
    }
    public ProfileException() {
        super();
    }
}
