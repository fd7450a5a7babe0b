/*
 * Value types a parameter can have. BankPar uses only STR and INT.
 */
package ru.ixravik.delta.psd.profile.model.enums;

public enum ParType {
    STR,
    INT,
    DAT,
    RND,
    PATH,
    LIST;
}
