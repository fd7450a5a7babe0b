/*
 * Distinguishes two kinds of profile node: a group and a single value.
 */
package ru.ixravik.delta.foiv.common.profile.enums;

public enum NodeType {
    GROUP,
    VALUE;
}
