/*
 * Status summary of one report for a form, date and BIC, holding the numeric status and its name;
 * the all-args constructor takes fields in declaration order.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@Builder
@ToString
public class ReportInfo {

    private String okud;
    private String date;
    private int bik;
    private int status;
    private String statusName;
    private String code;
}
