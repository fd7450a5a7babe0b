/*
 * Holds one report's metadata as a Lombok data class, so getters, setters, equals, hashCode and
 * toString are generated for every field. Instances come from the builder, the no-arg constructor
 * plus setters, the generated all-args constructor, or the two hand-written constructors. The
 * hand-written constructors cover a report that has no identifier yet, leaving several fields
 * unset.
 */
package ru.ixravik.delta.psd.shellapi.model.report;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Отчёты в ШЧК, информация об отчетах.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Report {

  /** идентификор отчёта */
  private Long id;

  /** отчетная дата отчёта */
  private LocalDate dateReport;

  /** дата создания отчёта */
  private LocalDateTime dateCreate;

  /** Дата-время изменения версии отчёта */
  private LocalDateTime dateModif;

  /** признак использования плагина */
  private String pluginId;

  /** версия использованного плагина */
  private String pluginVersion;

  /** Статус версии отчёта (1-создан, 2-ред., 3-контроль проведен, 4-сформирован) */
  private RepStatuses statusReportEnum;

  /** наименование */
  private String repName;

  /** наименование файла */
  private String fileName;

  /** каталог файла */
  private String fileDir;

  /** код формы */
  private String formCode;

  /** БИК */
  private String bic;

  /** ОКУД */
  private String okud;

  /** маршрут (прохождения отчёта) */
  private String pcRoute;

  /** идентификатор варианта подписи */
  private Integer signOptionId;

  /** Доступ пользователей к отчёту */
  private String[] usersAccess;

  /**
   * Attachments of the report; stays null when the first hand-written constructor or the no-arg
   * constructor is used, until a setter or the builder fills it.
   */
  private List<RepAttach> repAttaches;

  /**
   * Output types of the report; both hand-written constructors store the passed list reference
   * itself, so later changes to that list show through this object.
   */
  private List<TpkgOutTypes> outTypesEnum;

  /**
   * Leaves id, pluginId, pluginVersion, signOptionId, usersAccess and repAttaches null; callers
   * that need them must set them afterwards.
   */
  public Report(
    final LocalDate dateReport,
    final LocalDateTime dateCreate,
    final LocalDateTime dateModif,
    final RepStatuses statusReportEnum,
    final String repName,
    final String fileName,
    final String fileDir,
    final String formCode,
    final String bic,
    final String okud,
    final String pcRoute,
    final List<TpkgOutTypes> outTypesEnum
  ) {
    this.dateReport = dateReport;
    this.dateCreate = dateCreate;
    this.dateModif = dateModif;
    this.statusReportEnum = statusReportEnum;
    this.repName = repName;
    this.fileName = fileName;
    this.fileDir = fileDir;
    this.formCode = formCode;
    this.bic = bic;
    this.okud = okud;
    this.pcRoute = pcRoute;
    this.outTypesEnum = outTypesEnum;
  }

  /**
   * Same as the previous constructor but also stores the attachments; only repAttaches differs,
   * the remaining unset fields stay null.
   */
  public Report(
    final LocalDate dateReport,
    final LocalDateTime dateCreate,
    final LocalDateTime dateModif,
    final RepStatuses statusReportEnum,
    final String repName,
    final String fileName,
    final String fileDir,
    final String formCode,
    final String bic,
    final String okud,
    final String pcRoute,
    final List<TpkgOutTypes> outTypesEnum,
    final List<RepAttach> repAttaches
  ) {
    this.dateReport = dateReport;
    this.dateCreate = dateCreate;
    this.dateModif = dateModif;
    this.statusReportEnum = statusReportEnum;
    this.repName = repName;
    this.fileName = fileName;
    this.fileDir = fileDir;
    this.formCode = formCode;
    this.bic = bic;
    this.okud = okud;
    this.outTypesEnum = outTypesEnum;
    this.pcRoute = pcRoute;
    this.repAttaches = repAttaches;
  }
}
