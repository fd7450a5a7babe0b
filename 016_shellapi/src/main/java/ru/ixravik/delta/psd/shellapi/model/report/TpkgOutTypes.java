package ru.ixravik.delta.psd.shellapi.model.report;

/**
 * Исходящие каналы отправки отчёта (передаются в ШЧК по имени константы).
 */
public enum TpkgOutTypes {
  /** личный кабинет */
  LK
}
