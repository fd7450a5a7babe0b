/*
 * Copies a Bank into an immutable snapshot whose fields are never null. Missing strings become "",
 * missing integers become 0, and the name and position of an absent accountant, control or chief
 * become "". The getters return these stored values, and toString prints bik, okato and fname.
 */
package ru.ixravik.delta.core.services;

import ru.ixravik.delta.psd.profile.model.profile.Bank;

public class EloBnk {
    private final String bik;
    private final String real_bik;
    private final Integer link_bik;
    private final String regnom;
    private final String fname;
    private final String addr;
    private final String okpo;
    private final String okato;
    private final Integer bnk_pzn;
    private final String tu;
    private final String ogrn;
    private final String inn;
    private final String accName;
    private final String accPost;
    private final String chiefControlName;
    private final String chiefControlPost;
    private final String chiefName;
    private final String chiefPost;

    /**
     * bank must be non-null because its getters are called directly.
     */
    EloBnk(Bank bank){
        // bik is formatted as a decimal string with %d; a missing bik yields "".
        bik = bank.getBik() != null ? String.format("%d", bank.getBik()) : "";
        real_bik = nvl(bank.getRealBik());
        link_bik = nvl(bank.getLinkBik());
        regnom = nvl(bank.getRegnom());
        fname = nvl(bank.getFname());
        addr = nvl(bank.getAddr());
        okpo = nvl(bank.getOkpo());
        okato = nvl(bank.getOkato());
        bnk_pzn = nvl(bank.getBnkPzn());
        tu = nvl(bank.getTu());
        ogrn = nvl(bank.getOgrn());
        inn = nvl(bank.getInn());
        // Each contact object is checked for null before its name or position is read.
        accName = bank.getAccountant() != null ? nvl(bank.getAccountant().getName()) : "";
        accPost = bank.getAccountant() != null ? nvl(bank.getAccountant().getPosition()) : "";
        chiefControlName = bank.getControl() != null ? nvl(bank.getControl().getName()) : "";
        chiefControlPost = bank.getControl() != null ? nvl(bank.getControl().getPosition()) : "";
        chiefName = bank.getChief() != null ? nvl(bank.getChief().getName()) : "";
        chiefPost = bank.getChief() != null ? nvl(bank.getChief().getPosition()) : "";
    }

    @Override
    public String toString() {
        // fname is quoted, so empty or space-padded names stay visible.
        return String.format("bik=%s; okato=%s; fname='%s'", bik, okato, fname);
    }

    /**
     * Overloaded by argument type: the String version maps null to "", and the Integer version
     * maps null to 0.
     */
    private static String nvl(String s){
        return s != null ? s : "";
    }

    private static Integer nvl(Integer s){
        return s != null ? s : 0;
    }

    public String getBik() {
        return bik;
    }

    public String getReal_bik() {
        return real_bik;
    }

    public Integer getLink_bik() {
        return link_bik;
    }

    public String getRegnom() {
        return regnom;
    }

    public String getFname() {
        return fname;
    }

    public String getAddr() {
        return addr;
    }

    public String getOkpo() {
        return okpo;
    }

    public String getOkato() {
        return okato;
    }

    public Integer getBnk_pzn() {
        return bnk_pzn;
    }

    public String getTu() {
        return tu;
    }

    public String getOgrn() {
        return ogrn;
    }

    public String getInn() {
        return inn;
    }

    public String getAccName() {
        return accName;
    }

    public String getAccPost() {
        return accPost;
    }

    public String getChiefControlName() {
        return chiefControlName;
    }

    public String getChiefControlPost() {
        return chiefControlPost;
    }

    public String getChiefName() {
        return chiefName;
    }

    public String getChiefPost() {
        return chiefPost;
    }
}
