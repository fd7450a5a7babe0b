package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Статус версии отчёта (справочник ШЧК).
 */
@Data
@NoArgsConstructor
public class RepStatus {

  /** код */
  private Integer id;

  /** наименование */
  private String name;
}
