/*
 * Checked exception built only from a message, so callers must catch or declare it.
 */
package ru.ixravik.delta.foiv.common.utility.exception;

@SuppressWarnings("serial")
public class BankIdCheckException extends Exception {
    public BankIdCheckException(String msg) {
        super(msg);
    }
}
