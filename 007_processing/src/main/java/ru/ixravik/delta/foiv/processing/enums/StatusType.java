/*
 * Three categories a process status can fall into.
 */
package ru.ixravik.delta.foiv.processing.enums;

public enum StatusType {
    INFO,
    SUCCESS,
    ERROR
}
