/*
 * Folder names placed under user.dir; ROOT's empty name leaves Path.of at user.dir itself.
 */
package ru.ixravik.delta.common.enums;

public enum PsdDir {
    ROOT(""),
    TEMP("tmp"),
    LOG("log"),
    PROFILE("profile");

    private final String dir;

    PsdDir(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
