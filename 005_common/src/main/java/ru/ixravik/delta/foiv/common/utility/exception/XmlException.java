/*
 * Checked exception that carries just a message, with no cause attached.
 */
package ru.ixravik.delta.foiv.common.utility.exception;

@SuppressWarnings("serial")
public class XmlException extends Exception {
    public XmlException(String msg) {
        super(msg);
    }
}
