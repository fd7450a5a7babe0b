/*
 * Checked exception whose only constructor passes tagMsg as its message.
 */
package ru.ixravik.delta.foiv.processing.exception;

public class TagNotFoundException extends Exception {
    public TagNotFoundException(String tagMsg) {
        super(tagMsg);
    }
}
