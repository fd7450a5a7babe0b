/*
 * Seven constants without fields, including an UNKNOWN fallback member.
 */
package ru.ixravik.delta.psd.db.model;

public enum CbcTypes {
  MAIN_QUERY,
  MAIN_LDV_FIN_STRING,
  MAIN_LDV_FIN_DATAL_VAL,
  EXTERNAL_NSI_QUERY,
  CALCULATION,
  RATES,
  UNKNOWN;
}
