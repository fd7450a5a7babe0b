package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.Getter;

/**
 * Опции формирования пакета (packageOptionId в запросах к оболочке).
 */
public enum TpkgOutOptions {
  /** опция 1 */
  F1(1);

  @Getter
  private int id;

  private TpkgOutOptions(final int id) {
    this.id = id;
  }

}
