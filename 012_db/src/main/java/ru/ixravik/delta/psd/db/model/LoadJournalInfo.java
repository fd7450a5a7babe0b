/*
 * Mutable record of one load-journal entry, built through the Lombok builder or the all-args
 * constructor, whose parameters follow the field order below, so reordering fields changes that
 * constructor's signature.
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
public class LoadJournalInfo {

    private String formCode;
    private int bik;
    private String repDate;
    private String keyR;
    private String status;
    private String message;
    private String loadDate;
    private String statusType;

    private String processId;
    private String ctrlStatus;
    private String ctrlStatusType;

    private String code;
    private String date;
    private String key_r;
}
