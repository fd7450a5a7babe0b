/*
 * Summary of a transfer: status flag, message text, selected, transferred and rejected counts, and
 * a list of ErrorFileInfo for rejected files.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * No no-arg constructor or equals is generated, so instances come only from the builder or the
 * all-args constructor.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor

public class TransferFileInfo {
    private Boolean status;
    private String text;
    private Integer selected;
    private Integer transferred;
    private Integer rejected;
    private List<ErrorFileInfo> rejectedFiles;
}
