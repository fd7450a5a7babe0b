/*
 * Request describing a form by code, report date, int repBic, keyr, an optional group and a test
 * flag. Three constructors take four, five and six arguments, and the Lombok builder is tied to
 * the six-argument one, so builder users can set every field. toString shows the report date
 * through repDate() as yyyy-MM-dd instead of Date's default text.
 */
package ru.ixravik.delta.psd.db.dto;

import java.util.Date;

import lombok.Builder;

import ru.ixravik.delta.common.utulity.DateUtil;

public class FormReq {
    private String formCode;
    private Date repDate;
    private int repBic;
    private String keyr;
    /**
     * These field defaults matter because the shorter constructors do not assign every field: the
     * four-argument one leaves group null, and both shorter ones leave isTest false.
     */
    private String group = null;
    private boolean isTest = false;

    String repDate() {
        return DateUtil.fromDate(this.repDate, "yyyy-MM-dd");
    }

    public FormReq(String formCode, Date repDate, int repBic, String keyr){
        this.formCode = formCode;
        this.repDate = repDate;
        this.repBic = repBic;
        this.keyr = keyr;
    }

    public FormReq(String formCode, Date repDate, int repBic, String keyr, String group){
        this.formCode = formCode;
        this.repDate = repDate;
        this.repBic = repBic;
        this.keyr = keyr;
        this.group = group;
    }

    /**
     * Builder fields left unset arrive here as null for the object fields and false for isTest,
     * which matches what the shorter constructors produce.
     */
    @Builder
    public FormReq(final String formCode, final Date repDate, final int repBic, final String keyr, final String group, final boolean isTest) {
        this.formCode = formCode;
        this.repDate = repDate;
        this.repBic = repBic;
        this.keyr = keyr;
        this.group = group;
        this.isTest = isTest;
    }

    public String getFormCode() {
        return this.formCode;
    }

    public Date getRepDate() {
        return this.repDate;
    }

    public int getRepBic() {
        return this.repBic;
    }

    public String getKeyr() {
        return this.keyr;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * The getter is named isTest and its setter setTest, following the JavaBeans convention for
     * boolean properties.
     */
    public boolean isTest() {
        return this.isTest;
    }

    public void setFormCode(final String formCode) {
        this.formCode = formCode;
    }

    public void setRepDate(final Date repDate) {
        this.repDate = repDate;
    }

    public void setRepBic(final int repBic) {
        this.repBic = repBic;
    }

    public void setKeyr(final String keyr) {
        this.keyr = keyr;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    public void setTest(final boolean isTest) {
        this.isTest = isTest;
    }

    @Override
    public String toString(){
        return "FormReq(formCode=" + this.getFormCode() + ", repDate=" + this.repDate() + ", repBic=" + this.getRepBic() + ", keyr=" + this.getKeyr() + ", group=" + this.getGroup() + ", isTest=" + this.isTest() + ")";
    }
}
