/*
 * Keeps fifteen ItvData slots, one for each FoivItv constant handled in getItvData, and gives the
 * group a fixed title and tooltip. getItvData selects a slot by constant, and the per-slot getters
 * and setters read or replace the same fields. The setters store the reference they are given, so
 * the list and the caller share one ItvData object.
 */
package ru.ixravik.delta.foiv.profile.model;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;

public abstract class ItvListDesc extends GroupBase {

    /**
     * Each slot starts null and is filled only through its setter, which ItvList's constructors
     * call.
     */
    private ItvData itv2z;
    private ItvData itvP2;
    private ItvData itvMz;
    private ItvData itvTz;
    private ItvData itvSz;
    private ItvData itvNs;
    private ItvData itvGz;
    private ItvData itvPz;
    private ItvData itvWz;
    private ItvData itvFz;
    private ItvData itvXz;
    private ItvData itvTq;
    private ItvData itvYz;
    private ItvData itvTr;
    private ItvData itvCk;

    /**
     * Sets the same fixed title and tooltip for every subclass instance, before any subclass
     * constructor fills the slots.
     */
    ItvListDesc() {
        super();
        setTitle("Список параметров ИТВ");
        setTooltip("Список ИТВ для настройки параметров");
    }

    /**
     * Returns the slot for the given constant, or null if that slot is unset or the constant has
     * no case here. A null foivItv throws NullPointerException from the enum switch.
     */
    public ItvData getItvData(FoivItv foivItv) {

        switch (foivItv) {
            case ITV_2Z:
                return itv2z;
            case ITV_P2:
                return itvP2;
            case ITV_MZ:
                return itvMz;
            case ITV_TZ:
                return itvTz;
            case ITV_SZ:
                return itvSz;
            case ITV_NS:
                return itvNs;
            case ITV_GZ:
                return itvGz;
            case ITV_PZ:
                return itvPz;
            case ITV_WZ:
                return itvWz;
            case ITV_FZ:
                return itvFz;
            case ITV_XZ:
                return itvXz;
            case ITV_TQ:
                return itvTq;
            case ITV_YZ:
                return itvYz;
            case ITV_TR:
                return itvTr;
            case ITV_CK:
                return itvCk;
        }

        return null;
    }

    public ItvData getItv2z() {
        return itv2z;
    }

    public ItvData getItvP2() {
        return itvP2;
    }

    public ItvData getItvMz() {
        return itvMz;
    }

    public ItvData getItvTz() {
        return itvTz;
    }

    public ItvData getItvSz() {
        return itvSz;
    }

    public ItvData getItvNs() {
        return itvNs;
    }

    public ItvData getItvGz() {
        return itvGz;
    }

    public ItvData getItvPz() {
        return itvPz;
    }

    public ItvData getItvWz() {
        return itvWz;
    }

    public ItvData getItvFz() {
        return itvFz;
    }

    public ItvData getItvXz() {
        return itvXz;
    }

    public ItvData getItvTq() {
        return itvTq;
    }

    public ItvData getItvYz() {
        return itvYz;
    }

    public ItvData getItvTr() {
        return itvTr;
    }

    public ItvData getItvCk() {
        return itvCk;
    }

    /**
     * Replaces the slot without a null check, so passing null empties it and getItvData(ITV_2Z)
     * then returns null; the other setters behave the same way.
     */
    public void setItv2z(final ItvData itv2z) {
        this.itv2z = itv2z;
    }

    public void setItvP2(final ItvData itvP2) {
        this.itvP2 = itvP2;
    }

    public void setItvMz(final ItvData itvMz) {
        this.itvMz = itvMz;
    }

    public void setItvTz(final ItvData itvTz) {
        this.itvTz = itvTz;
    }

    public void setItvSz(final ItvData itvSz) {
        this.itvSz = itvSz;
    }

    public void setItvNs(final ItvData itvNs) {
        this.itvNs = itvNs;
    }

    public void setItvGz(final ItvData itvGz) {
        this.itvGz = itvGz;
    }

    public void setItvPz(final ItvData itvPz) {
        this.itvPz = itvPz;
    }

    public void setItvWz(final ItvData itvWz) {
        this.itvWz = itvWz;
    }

    public void setItvFz(final ItvData itvFz) {
        this.itvFz = itvFz;
    }

    public void setItvXz(final ItvData itvXz) {
        this.itvXz = itvXz;
    }

    public void setItvTq(final ItvData itvTq) {
        this.itvTq = itvTq;
    }

    public void setItvYz(final ItvData itvYz) {
        this.itvYz = itvYz;
    }

    public void setItvTr(final ItvData itvTr) {
        this.itvTr = itvTr;
    }

    public void setItvCk(final ItvData itvCk) {
        this.itvCk = itvCk;
    }

}
