package ru.ixravik.delta.psd.db.exception;

/**
 * Исключение на уровне данных
 */
public class CbcDataException extends Exception {
    /**
     * Checked exception; only a message is kept, because no constructor accepts a cause.
     */
    public CbcDataException(String message) {
        super(message);
    }
}
