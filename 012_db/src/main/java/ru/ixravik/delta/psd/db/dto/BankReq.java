/*
 * Mutable holder for an int bik and a Date, set together by the constructor and read or replaced
 * through plain accessors, with no checks on either value.
 */
package ru.ixravik.delta.psd.db.dto;

import java.util.Date;

public class BankReq {
    private int bik;
    private Date bDate;

    public BankReq(final int bik, final Date bDate) {
        this.bik = bik;
        this.bDate = bDate;
    }

    public int getBik() {
        return this.bik;
    }

    public Date getBDate() {
        return this.bDate;
    }

    public void setBik(final int bik) {
        this.bik = bik;
    }

    public void setBDate(final Date bDate) {
        this.bDate = bDate;
    }
}
