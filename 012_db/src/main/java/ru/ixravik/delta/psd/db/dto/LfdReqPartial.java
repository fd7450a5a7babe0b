/*
 * Same fields as LfdReq plus a strcode string, created by the constructor or the Lombok builder
 * and exposing only getters, so values are fixed at construction. It declares no toString, so
 * printing it gives Object's default identity text.
 */
package ru.ixravik.delta.psd.db.dto;

import java.util.Date;

import lombok.Builder;

@Builder
public class LfdReqPartial {
    private int bik;
    private Date date_;
    private String code;
    private String key_r;
    private String strcode;

    public LfdReqPartial(final int bik, final Date date_, final String code, final String key_r, final String strcode) {
        this.bik = bik;
        this.date_ = date_;
        this.code = code;
        this.key_r = key_r;
        this.strcode = strcode;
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

    public String getStrcode() {
        return this.strcode;
    }
}
