/*
 * Holds one document file's identifiers and processing outcome; Lombok generates accessors,
 * toString, a builder and a constructor taking all fields in declaration order.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Сведения о файле документа. Результаты обработки.
 */
@Getter
@Setter
@AllArgsConstructor
@ToString
@Builder
public class ProcessInfo {
    private String guid;
    private String itvId;
    private String fileName;
    private String status;
    private String statusType;

    private String message;
    private String processDate;
    private Timestamp sendTime;
    private String tpkgName;
    private String checkCode;
    private Boolean attachment;
    private String strId;
    /**
     * Primitive, so a builder that never sets it gives 0, not null.
     */
    private int directionId;
    private Long actionId;
    private String processingStatus;
    private String errorDesc;
}
