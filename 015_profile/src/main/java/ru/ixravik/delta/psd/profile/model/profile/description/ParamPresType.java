package ru.ixravik.delta.psd.profile.model.profile.description;

/**
 * Тип контрола для отображения параметра
 */
public enum ParamPresType {
    INPUT, // однострочное поле ввода
    DIR, // выбор директории
    PASSWORD, // однострочное поле ввода + безопасность
    LIST, // комбобокс
    EDITOR // многострочное поле ввода
}
