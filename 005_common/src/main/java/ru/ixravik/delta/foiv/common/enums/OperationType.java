/*
 * Declares a single operation kind, LOAD_INGORE_ID, with no fields or behaviour.
 */
package ru.ixravik.delta.foiv.common.enums;

public enum OperationType {
    LOAD_INGORE_ID
    ;
}
