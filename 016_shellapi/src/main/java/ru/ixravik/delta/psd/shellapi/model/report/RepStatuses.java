package ru.ixravik.delta.psd.shellapi.model.report;

import lombok.Getter;

/**
 * Статусы версии отчета в ШЧК:
 */
public enum RepStatuses {
  /** создан */
  CREATED(1, "создан"),
  /** отредактирован */
  EDITED(2, "отредактирован"),
  /** контроль проведён */
  CONTROLLED(3, "контроль проведён"),
  /** сформирован */
  FORMED(4, "сформирован"),
  /** удален */
  DELETED(5, "удален"),
  /** упакован */
  PACKED(10, "упакован");

  /**
   * Codes skip 6 to 9 (PACKED is 10), so look statuses up by code, not by ordinal().
   */
  @Getter
  private int code;

  /**
   * getName() returns this label, while name() still returns the constant's name.
   */
  @Getter
  private String name;

  private RepStatuses(final int code, final String name) {
    this.code = code;
    this.name = name;
  }

}
