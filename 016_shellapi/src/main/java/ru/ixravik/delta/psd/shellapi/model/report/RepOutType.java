package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Выбранный для отчёта исходящий канал отправки.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepOutType {

  /** идентификатор выбора канала */
  private Long id;

  /** исходящий канал */
  private TpkgOutTypes outTypeEnum;
}
