package ru.ixravik.delta.psd.db.exception;

import java.io.FileNotFoundException;

/**
 * Расширяет FileNotFoundException добавлением собственного сообщения для пользователя
 */
public class TemplateNotFoundException extends FileNotFoundException {

    /**
     * As a FileNotFoundException, it is also caught by any handler for IOException.
     */
    public TemplateNotFoundException(String message) {
        super(message);
    }
}
