/*
 * Checked exception that carries only a message, for failed environment checks.
 */
package ru.ixravik.delta.common.utulity.exception;

/**
 * Исключение при проверке окружения
 */
public class CheckEnvException extends Exception {
    public CheckEnvException(String message) {
        super(message);
    }
}
