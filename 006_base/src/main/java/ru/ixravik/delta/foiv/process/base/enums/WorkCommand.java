/*
 * Defines six fixed command constants as a Java enum.
 */
package ru.ixravik.delta.foiv.process.base.enums;

public enum WorkCommand {
    
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal().
     */
    START, SUSPEND, RESUME, STOP, STOPNUM, BREAKID;
}
