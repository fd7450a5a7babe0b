package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Исходящий канал отправки (справочник ШЧК).
 */
@Data
@NoArgsConstructor
public class TpkgOutType {

  /** код */
  private Integer id;

  /** наименование */
  private String name;
}
