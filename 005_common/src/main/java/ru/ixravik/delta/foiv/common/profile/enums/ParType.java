/*
 * Lists the types a profile parameter can declare, as BankPar's parType does.
 */
package ru.ixravik.delta.foiv.common.profile.enums;

public enum ParType {
    STR,
    BOOL,
    INT,
    PATH,
    DIR,
    KIND;
}
