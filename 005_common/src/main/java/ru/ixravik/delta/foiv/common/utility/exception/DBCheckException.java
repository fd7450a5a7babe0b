/*
 * Checked exception that can be created with or without a message.
 */
package ru.ixravik.delta.foiv.common.utility.exception;

@SuppressWarnings("serial")
public class DBCheckException extends Exception {
    public DBCheckException(String msg) {
        super(msg);
    }

    /**
     * Leaves the detail message null, so getMessage returns null.
     */
    public DBCheckException() {
    }

}
