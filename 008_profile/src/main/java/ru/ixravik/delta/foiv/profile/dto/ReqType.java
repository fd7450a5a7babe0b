/*
 * Carries six Boolean flags that Jackson maps to the JSON names PSD, PSD_S, PSD_SC, EIS, EIS_S and
 * EIS_SC. The constructors set all six flags alike, only PSD and EIS, or each flag explicitly.
 */
package ru.ixravik.delta.foiv.profile.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReqType {
    /**
     * Fields start at false, so a flag not set by a constructor or missing from the JSON stays
     * false.
     */
    @JsonProperty("PSD")
    Boolean psd = false;
    @JsonProperty("PSD_S")
    Boolean psdS = false;
    @JsonProperty("PSD_SC")
    Boolean psdSc = false;
    @JsonProperty("EIS")
    Boolean eis = false;
    @JsonProperty("EIS_S")
    Boolean eisS = false;
    @JsonProperty("EIS_SC")
    Boolean eisSc = false;

    /**
     * Passing null sets all six flags to null, replacing the false defaults.
     */
    public ReqType(Boolean def) {
        this.psd = def;
        this.psdS = def;
        this.psdSc = def;
        this.eis = def;
        this.eisS = def;
        this.eisSc = def;
    }

    /**
     * Leaves every flag false; Jackson uses this constructor to build an instance from JSON.
     */
    public ReqType() {
    }

    /**
     * Only the PSD and EIS flags are set; the signature flags stay false.
     */
    public ReqType(final Boolean psd, final Boolean eis) {
        this.psd = psd;
        this.eis = eis;
    }

    public ReqType(final Boolean psd, final Boolean psdS, final Boolean psdSc, final Boolean eis, final Boolean eisS, final Boolean eisSc) {
        this.psd = psd;
        this.psdS = psdS;
        this.psdSc = psdSc;
        this.eis = eis;
        this.eisS = eisS;
        this.eisSc = eisSc;
    }
}
