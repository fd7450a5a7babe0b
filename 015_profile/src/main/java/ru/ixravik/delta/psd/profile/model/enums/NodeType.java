/*
 * Marks a node as either a group or a value.
 */
package ru.ixravik.delta.psd.profile.model.enums;

public enum NodeType {
    GROUP,
    VALUE;
}
