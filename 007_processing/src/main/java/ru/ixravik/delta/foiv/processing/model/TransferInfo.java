/*
 * Holds a transfer's format, path, bank name and numbers, report date and file names, with Lombok
 * generating builder, accessors, toString and constructor.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor
public class TransferInfo {

    private String format;
    private String path;
    private String bankName;
    private String bankRegNum;
    private String bankFilNum;
    private String repDate;
    private List<String> fileNames;

}
