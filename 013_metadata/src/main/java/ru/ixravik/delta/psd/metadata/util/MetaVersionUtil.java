package ru.ixravik.delta.psd.metadata.util;

import ru.ixravik.delta.common.utulity.ObjectUtil;

public class MetaVersionUtil {

  /**
   * Производит проверку двух номеров версий. Возвращает true, если текущая версия не меньше предыдущей.
   */
  public static boolean check2Version(String verCurrent, String verPrevious) {
    try {
      return compare2Version(verCurrent, verPrevious) >= 0;
    } catch (Exception e) {
      // In case irregular version (not in xx.xx.xxxx format)
      return true;
    }
  }

  /**
   * Производит сравнение двух номеров версий. Возвращает результат сравнения int.
   */
  public static int compare2Version(String verCurrent, String verPrevious) {
    // A null version counts as "0".
    String[] cur = ObjectUtil.nvl(verCurrent, "0").split("\\.");
    String[] prev = ObjectUtil.nvl(verPrevious, "0").split("\\.");
    int current = 0;
    int previous = 0;
    // A missing segment counts as 0, so "1.2" equals "1.2.0".
    for (int i = 0; i < Math.max(cur.length, prev.length); ++i) {
      previous = i < prev.length ? getLeadingIntDefault0(prev[i]) : 0;
      current = i < cur.length ? getLeadingIntDefault0(cur[i]) : 0;
      if (current != previous) {
        // Returns the difference of the first unequal segments, not just its sign: "1.10" vs "1.9"
        // gives 1.
        return (current - previous);
      }
    }
    return 0;
  }

  /**
   * Производит сравнение двух номеров версий. Возвращает результат сравнения boolean.
   */
  public static boolean compare3Version(String verMetadata, String verActual, String verPrevious) {
    // если не указана версия метаданных
    if (verMetadata == null || verMetadata.length() == 0) {
      return compare2Version(verActual, verPrevious) != 0;
    }
    // Проверяем равна ли актуальная версия метаданной
    if (compare2Version(verActual, verMetadata) == 0) {
      // Matching the metadata version means no change, whatever the previous version is.
      return false;
    }
    return compare2Version(verActual, verPrevious) != 0;
  }

  /**
   * Возвращает цифры до первого нецифрового символа, иначе 0.
   */
  static public String getDigitsBeforeSymbol(String inputString) {
    if (inputString == null || inputString.isEmpty()) {
      return "0";
    }
    for (int i = 0; i < inputString.length(); i++) {
      if (!Character.isDigit(inputString.charAt(i))) {
        return (i == 0) ? "0" : inputString.substring(0, i);
      }
    }
    return inputString;
  }

  /**
   * Возвращает все цифры в строке перед первым символом, иначе 0.
   */
  static public String getLeadingDigitsDefault0(String val) {
    if (val == null) {
      return "0";
    }
    // With limit 2, a leading non-digit leaves an empty head, so "v12" gives "0" and "12rc" gives
    // "12".
    String[] res = val.split("[^0-9]", 2);
    return res[0].isEmpty() ? "0" : res[0];
  }

  /**
   * Возвращает int из всех цифр в строке перед первым символом, иначе 0.
   */
  static public int getLeadingIntDefault0(String val) {
    try {
      // Digit runs too long for an int throw here and count as 0.
      return Integer.parseInt(getLeadingDigitsDefault0(val));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

}
