package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файловое вложение отчёта в ШЧК.
 */
@Data
@NoArgsConstructor
public class RepAttach {

  /** идентификатор вложения */
  private Long id;

  /** наименование файла */
  private String fileName;

  /** каталог файла */
  private String fileDir;
}
