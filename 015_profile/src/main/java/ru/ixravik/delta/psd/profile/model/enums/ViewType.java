package ru.ixravik.delta.psd.profile.model.enums;

/**
 * How a parameter is edited on screen, independent of ValueType.
 */
public enum ViewType{
    /**
     * Ввод строки
     */
    INPUT,
    /**
     * Выбор каталога
     */
    DIR,
    /**
     * Выбор из списка
     */
    LIST,
    /**
     * Ввод пароля
     */
    PASSWORD,
    /**
     * Ввод многострочного текста
     */
    EDITOR
}
