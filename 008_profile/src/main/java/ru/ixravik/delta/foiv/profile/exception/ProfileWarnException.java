package ru.ixravik.delta.foiv.profile.exception;

/**
 * Исключительная ситуация при открытии файла конфигурации для редактирования
 */
public class ProfileWarnException extends Exception{
    public ProfileWarnException(String message) {
        super(message);
    }
    /**
     * Without a message, getMessage() returns null.
     */
    public ProfileWarnException() {
        super();
    }
}
