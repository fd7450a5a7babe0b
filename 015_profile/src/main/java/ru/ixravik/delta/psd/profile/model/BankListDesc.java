/*
 * Base list of organisation requisites with a fixed title and tooltip.
 */
package ru.ixravik.delta.psd.profile.model;

abstract class BankListDesc extends ListValue<Bank> {
    BankListDesc() {
        super("Список реквизитов организаций", "Список организаций и их реквизитов", false);
    }
}
