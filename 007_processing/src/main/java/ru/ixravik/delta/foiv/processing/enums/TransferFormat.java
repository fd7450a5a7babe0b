/*
 * Two transfer formats, each with a display name, a comma-separated list of file name prefixes and
 * a regex that a whole file name must match, e.g. VBK12345678_123456.A01 for VBK.
 */
package ru.ixravik.delta.foiv.processing.enums;

public enum TransferFormat {
    VBK("ПС и ВБК",
            "VBK,KR_",
            "^(VBK|KR_)\\d{8}_\\d{6}\\.(ARJ|A\\d{2}|\\d{3})$"),
    /**
     * Accepts lowercase arj or aNN and an optional _NN suffix before the extension, e.g.
     * ZKR12345678_123456_01.arj, but no three-digit extension.
     */
    ZVBK("VBKClose",
            "ZVBK,VBK,ZKR,KR",
            "^(ZVBK|ZKR|KR|VBK)\\d{8}_\\d{6}(\\.(ARJ|arj|a\\d{2})|_\\d{2}\\.(ARJ|arj|a\\d{2}))$");

    private String name;
    private String prefix;
    private String regex;

    TransferFormat(final String name, final String prefix, final String regex) {
        this.name = name;
        this.prefix = prefix;
        this.regex = regex;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getRegex() {
        return regex;
    }
}
