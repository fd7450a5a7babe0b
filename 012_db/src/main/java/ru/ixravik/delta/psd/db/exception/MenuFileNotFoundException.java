/*
 * Checked exception, separate from MenuFileException, holding only a message.
 */
package ru.ixravik.delta.psd.db.exception;

public class MenuFileNotFoundException extends Exception {
    public MenuFileNotFoundException(String message){
        super(message);
    }
}
