/*
 * Enumerates three kinds of value: string, integer and boolean.
 */
package ru.ixravik.delta.foiv.common.profile.enums;

public enum ValueType {
    STRING,
    INTEGER,
    BOOLEAN;
}
