/*
 * Lists the two node kinds, GROUP and VALUE, for description entries.
 */
package ru.ixravik.delta.psd.profile.model.profile.description;

public enum NodeType {
    GROUP,
    VALUE
}
