/*
 * Mutable holder for a file's ids, state, GUIDs, creation time, result text and code, and group
 * number; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class TpkgInFileApiDto {

    private Long id;
    private Long tpkgId;
    private Integer stateId;
    private Integer receiptTypeId;
    private String fileName;
    private String guid;
    private String guidTpkg;
    private String guidMsg;
    private LocalDateTime dateCreate;
    private String result;
    private String codeResult;
    private Integer groupNum;

}
