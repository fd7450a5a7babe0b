/*
 * Four fixed folder names, each returned as its lowercase string by getPath.
 */
package ru.ixravik.delta.psd.db.enums;

public enum LoadPaths {
    MISTAKE("mistake"),
    INPUT("input"),
    ARCHIVE("archive"),
    DOUBLE("double");

    private String path = null;

    LoadPaths(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
