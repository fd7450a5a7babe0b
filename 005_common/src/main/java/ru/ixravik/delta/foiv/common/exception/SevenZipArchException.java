/*
 * Checked exception of the SevenZipArch kind, carrying only a message.
 */
package ru.ixravik.delta.foiv.common.exception;

public class SevenZipArchException extends Exception {

    public SevenZipArchException(String message) {
        super(message);
    }
}
