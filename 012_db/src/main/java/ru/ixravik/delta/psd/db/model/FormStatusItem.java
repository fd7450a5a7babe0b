/*
 * One dated entry holding form and post status codes and a result, all nullable.
 */
package ru.ixravik.delta.psd.db.model;

import java.util.Date;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class FormStatusItem {

    private Date tdate;
    private Integer frmstatus;
    private Integer poststatus;
    private Boolean result;
}
