package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Выбранный для отчёта исходящий канал отправки.
 */
@Data
@NoArgsConstructor
public class RepOutType {

  /** идентификатор выбора канала */
  private Long id;

  /** исходящий канал */
  private TpkgOutTypes outTypeEnum;
}
