/*
 * Request holding a string code and a Date, whose toString prints the date through repDate() in
 * yyyy-MM-dd form rather than as Date's default text.
 */
package ru.ixravik.delta.psd.db.dto;

import java.util.Date;

import ru.ixravik.delta.common.utulity.DateUtil;

public class EloReq {
    private String code;
    private Date bDate;
    /**
     * Package-private, so only toString and same-package code use it; the formatting is left to
     * DateUtil.fromDate with a fixed pattern.
     */
    String repDate() {
        return DateUtil.fromDate(this.bDate, "yyyy-MM-dd");
    }

    public EloReq(final String code, final Date bDate) {
        this.code = code;
        this.bDate = bDate;
    }

    public String getCode() {
        return this.code;
    }

    public Date getBDate() {
        return this.bDate;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setBDate(final Date bDate) {
        this.bDate = bDate;
    }

    @Override
    public String toString() {
        return "EloReq(code=" + this.getCode() + ", bDate=" + this.repDate() + ")";
    }
}
