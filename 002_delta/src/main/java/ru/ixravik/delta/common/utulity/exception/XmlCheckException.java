/*
 * Checked exception that carries only a message, for failed XML-file checks.
 */
package ru.ixravik.delta.common.utulity.exception;

/**
 * Исключение при проверке XML-файла
 */
public class XmlCheckException extends Exception {
    public XmlCheckException(String message) {
        super(message);
    }
}
