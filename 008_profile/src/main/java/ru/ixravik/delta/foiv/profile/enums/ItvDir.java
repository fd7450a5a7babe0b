/*
 * Enumerates three directions, each pairing a directory name with an XPath string, and DIR_BOTH
 * carries empty strings for both. The boolean overloads of isIn and isOut let callers choose
 * whether DIR_BOTH also counts as a match, and getDesc gives a readable label.
 */
package ru.ixravik.delta.foiv.profile.enums;

public enum ItvDir {
    DIR_IN("input", "/path-af-in"),
    DIR_OUT("output", "/path-af-out"),
    DIR_BOTH("", "");

    private final String dir;
    private final String xpath;

    ItvDir(String dir, String xpath) {
        this.dir = dir;
        this.xpath = xpath;
    }

    public String getDir() {
        return dir;
    }

    public String getXpath() {
        return xpath;
    }

    public boolean isIn() {
        return this == ItvDir.DIR_IN;
    }

    /**
     * With withBoth false this equals isIn(); with it true, DIR_BOTH also matches, so
     * DIR_BOTH.isIn(true) is true while DIR_BOTH.isIn() is false.
     */
    public boolean isIn(boolean withBoth) {
        return (this == ItvDir.DIR_IN) || (withBoth && this == ItvDir.DIR_BOTH);
    }

    public boolean isOut() {
        return this == ItvDir.DIR_OUT;
    }

    public boolean isOut(boolean withBoth) {
        return (this == ItvDir.DIR_OUT) || (withBoth && this == ItvDir.DIR_BOTH);
    }

    public boolean isBoth() {
        return this == ItvDir.DIR_BOTH;
    }

    public String getDesc() {
        switch (this) {
            case DIR_IN:
                return "прием";
            case DIR_OUT:
                return "передача";
            case DIR_BOTH:
                return "прием и передача";
        }
        return "неизвестно";
    }

}
