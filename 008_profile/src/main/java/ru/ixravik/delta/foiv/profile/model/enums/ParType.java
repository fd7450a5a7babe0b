package ru.ixravik.delta.foiv.profile.model.enums;

/**
 * Перечисление типов параметров профиля ФСТН<br/><br/>
 *
 */
public enum ParType {
    /**
     * BankPar uses STR and INT. BankSysPar uses STR and SYSTU.
     */
    STR,
    BOOL,
    INT,
    PATH,
    DIR,
    KIND,
    SYSTU
}
