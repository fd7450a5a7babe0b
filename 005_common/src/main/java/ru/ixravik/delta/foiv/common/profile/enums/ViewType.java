/*
 * Enumerates four view kinds: INPUT, DIR, SWITCH and LIST.
 */
package ru.ixravik.delta.foiv.common.profile.enums;

public enum ViewType {
    INPUT,
    DIR,
    SWITCH,
    LIST;
}
