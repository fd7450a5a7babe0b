/*
 * Carries one outgoing package record, with its nested file entries and an access list, between
 * the API and its clients as JSON. Lombok generates the accessors, builder and both constructors,
 * and Jackson annotations decide which properties clients may send.
 */
package ru.ixravik.delta.foiv.processing.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Для обмена данными по API.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutApiDto {
    /**
     * READ_ONLY means Jackson writes id into responses but ignores it on input; dirName, dateSend
     * and regNum work the same way.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Integer id;
    private Integer dispatchMethodId;
    /**
     * Marks typeId as required in Jackson property metadata, as with stateId, taskId, formCode and
     * dateReport.
     */
    @JsonProperty(required = true)
    private Integer typeId;
    private Integer optId;
    private Integer srcId;
    @JsonProperty(required = true)
    private Integer stateId;
    @JsonProperty(required = true)
    private Integer taskId;
    private String pluginId;
    private String pluginVer;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String dirName;
    private String fileName;
    private String guidTpkg;
    private LocalDateTime dateCreate;
    private Integer partNum;
    private Integer partCnt;
    private String guidPkg;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LocalDateTime dateSend;
    private String msgSubject;
    private String pcRoute;
    private String pcRouteAuto;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String regNum;
    @JsonProperty(required = true)
    private String formCode;
    @JsonProperty(required = true)
    private LocalDate dateReport;
    /**
     * Nested file entries keep the JSON name tpkgOutFileApiDtoList because nothing renames them.
     */
    private List<TpkgOutFileApiDto> tpkgOutFileApiDtoList;
    /**
     * Пользователи/группы, которые будут иметь доступ к отчетности.
     */
    @JsonProperty(required = false)
    private List<String> usersAccess;
}
