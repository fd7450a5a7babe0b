package ru.ixravik.delta.psd.db.enums;

/**
 * Позволяет определить формат протоколов ошибок и предупреждений
 */
public enum ProtocolFileFormat {
    JSON(".json"),
    TEXT(".txt");

    private String extension;

    /**
     * Extensions include the leading dot, so "report" plus JSON gives "report.json".
     */
    ProtocolFileFormat(final String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
