package ru.ixravik.delta.common.utulity.exception;

/**
 * Общее исключение для ошибок крипто-функций
 */
public class CryptException extends Exception {
    /**
     * Only a message constructor exists, so a cause must be attached with initCause.
     */
    public CryptException(String message) {
        super(message);
    }
}
