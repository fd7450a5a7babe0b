/*
 * Gives each directory kind a fixed directory name string, which getDir returns.
 */
package ru.ixravik.delta.foiv.common.enums;

public enum FoivDir {
    ROOT(""),
    TEMP("tmp"),
    LOG("log"),
    PROFILE("profile")
    ;
    private final String dir;
    FoivDir(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
