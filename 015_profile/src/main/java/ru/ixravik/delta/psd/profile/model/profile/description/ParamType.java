/*
 * Lists the value types a parameter can hold: string, integer, boolean, date, list.
 */
package ru.ixravik.delta.psd.profile.model.profile.description;

public enum ParamType {
    STRING,
    INTEGER,
    BOOLEAN,
    DATE,
    LIST
}
