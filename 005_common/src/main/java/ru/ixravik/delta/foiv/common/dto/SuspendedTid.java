/*
 * Immutable record of a tid placed on pause with its system error text. The constructor derives
 * strId, itv and itvDir from the tid through TicketUtil, and isMatch compares exactly those three
 * derived values.
 */
package ru.ixravik.delta.foiv.common.dto;

import ru.ixravik.delta.foiv.common.utility.TicketUtil;

/**
 * Поставленный на паузу tid
 */

public final class SuspendedTid {
    private final String tid;
    private final String sysError;
    private final String strId;
    private final String itv;
    private final String itvDir;

    public SuspendedTid(String tid, String sysError) {
        // These checks run only when the JVM has assertions enabled with -ea; otherwise blank or
        // null values pass through.
        assert tid != null && !tid.isBlank();
        assert sysError != null && !sysError.isBlank();
        this.tid = tid;
        this.sysError = sysError;
        this.strId = TicketUtil.getStrId(tid);
        assert strId != null;
        this.itv = TicketUtil.getItv(tid);
        assert itv != null;
        this.itvDir = TicketUtil.getItvDir(tid);
        assert itvDir != null;
    }

    /**
     * Returns false whenever any argument is null, because String.equals(null) is false; a null
     * derived field, possible when assertions are off, throws NullPointerException here instead.
     */
    public boolean isMatch(String strId, String itv, String itvDir) {
        return this.strId.equals(strId) && this.itv.equals(itv) && this.itvDir.equals(itvDir);
    }

    public String getTid() {
        return tid;
    }

    public String getSysError() {
        return sysError;
    }

    public String getStrId() {
        return strId;
    }

    public String getItv() {
        return itv;
    }

    public String getItvDir() {
        return itvDir;
    }
}
