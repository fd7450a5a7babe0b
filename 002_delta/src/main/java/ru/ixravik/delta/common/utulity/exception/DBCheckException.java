/*
 * Checked exception for failed database checks; the no-argument constructor leaves the message
 * null.
 */
package ru.ixravik.delta.common.utulity.exception;

/**
 * Исключение при проверке БД
 */
public class DBCheckException extends Exception {
    public DBCheckException(String message) {
        super(message);
    }

    public DBCheckException() {

    }
}
