/*
 * Three constants with no fields; callers compare them by identity.
 */
package ru.ixravik.delta.psd.db.enums;

public enum Operation {
    LOAD,
    UPLOAD,
    CONTROL;
}
