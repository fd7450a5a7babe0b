/*
 * Built through the builder or the all-args constructor and read only through getters; toString
 * joins the fields with commas but leaves out name.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor
@Getter
@Builder
public class FormProblemInfo {

    private String okud;
    private String code;
    private String name;
    private String lfa;
    private String lfc;
    private String strcode;
    private String aorder;

    public String toString() {
        return this.okud + ", " + this.code + ", " + this.lfa + ", " + this.lfc + ", " + this.strcode + ", " + this.aorder;
    }
}
