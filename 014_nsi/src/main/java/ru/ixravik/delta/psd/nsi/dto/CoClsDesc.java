/*
 * Adds a version string and an availability flag to the name and title, mapped to the JSON keys
 * dateVersion and isDownloaded. The setters carry the same keys as the fields, so Jackson binds
 * either route to the same property.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CoClsDesc extends CoClsBase {
    @JsonProperty("dateVersion")
    String version; // Версия справочника Nsi
    @JsonProperty("isDownloaded")
    boolean available; //bool Наличие архива на сервере

    public CoClsDesc(String name, String version, String title, boolean available) {
        super(name, title);
        this.version = version;
        this.available = available;
    }

    /**
     * Reads name and title straight from the base object's package-private fields, so a null base
     * throws NullPointerException.
     */
    public CoClsDesc(CoClsBase coClsBase, String version, boolean available) {
        this(coClsBase.name, version, coClsBase.title, available);
    }

    public CoClsDesc() {
    }

    public String getVersion() {
        return version;
    }

    public boolean isAvailable() {
        return available;
    }

    @JsonProperty("dateVersion")
    public void setVersion(final String version) {
        this.version = version;
    }

    @JsonProperty("isDownloaded")
    public void setAvailable(final boolean available) {
        this.available = available;
    }
}
