package ru.ixravik.delta.common.utulity.exception;

/**
 * Исключение при работе с XML
 */
public class XmlException extends Exception {
    /**
     * Only a message constructor exists, so a cause must be attached with initCause.
     */
    public XmlException(String message) {
        super(message);
    }
}
