/*
 * Three kinds of parameter value: string, integer or list.
 */
package ru.ixravik.delta.psd.profile.model.enums;

public enum ValueType{
    STRING,
    INTEGER,
    LIST

}
