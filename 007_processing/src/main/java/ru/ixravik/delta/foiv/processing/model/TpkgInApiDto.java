/*
 * Carries ids, type, state and error codes, names, two timestamps and a list of file DTOs; Lombok
 * @Data adds accessors, equals, hashCode, toString and a no-argument constructor.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class TpkgInApiDto {
    private Long id;
    private Integer typeId;
    private Integer receiveMethodId;
    private Integer stateId;
    private Integer procErrId;
    private Integer taskId;
    private String dirName;
    private String fileName;
    private String guid;
    private LocalDateTime dateCreate;
    private LocalDateTime dateReceive;
    private String msgSubject;
    private String route;
    private List<TpkgInFileApiDto> tpkgInFileApiDtoList;
}
