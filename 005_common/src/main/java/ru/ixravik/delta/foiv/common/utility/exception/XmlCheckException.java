/*
 * Checked exception built only from a message; callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.common.utility.exception;

public class XmlCheckException extends Exception {

    public XmlCheckException(String message) {
        super(message);
    }

}
