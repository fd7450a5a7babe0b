/*
 * Request carrying an int bik, a Date, a code and key_r, created through the constructor or the
 * Lombok builder. It has getters but no setters, so fields are assigned only at construction, and
 * the Lombok ToString prints each field.
 */
package ru.ixravik.delta.psd.db.dto;

import java.util.Date;

import lombok.Builder;
import lombok.ToString;

@ToString
@Builder
public class LfdReq {
    private int bik;
    private Date date_;
    private String code;
    private String key_r;

    public LfdReq(final int bik, final Date date_, final String code, final String key_r) {
        this.bik = bik;
        this.date_ = date_;
        this.code = code;
        this.key_r = key_r;
    }

    public int getBik() {
        return this.bik;
    }

    public Date getDate_() {
        return this.date_;
    }

    public String getCode() {
        return this.code;
    }

    public String getKey_r() {
        return this.key_r;
    }
}
