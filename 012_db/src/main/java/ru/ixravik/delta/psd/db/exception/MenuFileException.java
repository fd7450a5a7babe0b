/*
 * Checked exception built from a message alone, without any wrapped cause.
 */
package ru.ixravik.delta.psd.db.exception;

public class MenuFileException extends Exception {
    public MenuFileException(String message){
        super(message);
    }
}
