package ru.ixravik.delta.foiv.common.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Утилиты обработки строк
 */
public class StringUtil {

  private StringUtil() {
    /* not called */
  }

  /**
   * Получить список слов из строки через указанный разделитель.
   * @param value Строка
   * @param delimiter Разделитель, если null или пустая, то возвращается строка целиком
   * @param trim Обрезать пробелы окружения каждого элемента
   * @return Список элементов или список из одного элемента
   */
  public static List<String> getListFromString(String value, String delimiter, boolean trim) {
    // Returns null, not an empty list, for blank input and when trimming leaves no items.
    if (value == null || value.isBlank()) {
      return null;
    } else if (delimiter == null || delimiter.isEmpty()) {
      // Without a delimiter the whole string is returned untrimmed, even when trim is true.
      return List.of(value);
    }
    // The delimiter is a regular expression, and split drops trailing empty strings. Example: "a,
    // b,,c" with "," gives [a, b, c] when trimmed and [a, " b", "", c] otherwise; the second list
    // is fixed-size.
    List<String> res = trim ? Stream.of(value.split(delimiter)).filter(s -> !s.isEmpty() && !s.isBlank()).map(String::trim).collect(Collectors.toList())
        : Arrays.asList(value.split(delimiter));
    return res.isEmpty() ? null : res;
  }

  /**
   * Получить множество слов из строки через указанный разделитель.
   * @param value Строка
   * @param delimiter Разделитель, если null или пустая, то возвращается строка целиком
   * @param trim Обрезать пробелы окружения каждого элемента
   * @return Множество элементов или множество из одного элемента
   */
  public static Set<String> getSetFromString(String value, String delimiter, boolean trim) {
    if (value == null || value.isBlank()) {
      return null;
    } else if (delimiter == null || delimiter.isEmpty()) {
      return Set.of(value);
    }
    Set<String> res = trim ? Stream.of(value.split(delimiter)).filter(s -> !s.isEmpty() && !s.isBlank()).map(String::trim).collect(Collectors.toSet())
        : new HashSet<>(Arrays.asList(value.split(delimiter)));
    return res.isEmpty() ? null : res;
  }

  /**
   * Обрамление строки в терминаторы с заданной длиной (с обрезанием исходной строки)
   * @param str Строка
   * @param len Длина строки между терминаторами, не меньше 3
   * @param lTerm Левый терминатор, если null, то пустая строка
   * @param rTerm Правый терминатор, если null, то пустая строка
   * @return Результирующая строка
   */
  public static String encloseString(String str, int len, String lTerm, String rTerm) {
    int strlen = nullToEmpty(str).length();
    // A len below 3 is raised to 3, which leaves room for one character plus "..". There are
    // always exactly reallen characters between the terminators. Example: "abcdef" with len 4
    // gives "ab..", and "ab" with len 4 gives "ab" plus two spaces.
    int reallen = Math.max(len, 3);    
    if (strlen > reallen) {
      return nullToEmpty(lTerm) + nullToEmpty(str).substring(0, reallen - 2) + ".." + nullToEmpty(rTerm);
    } else {
      return nullToEmpty(lTerm) + nullToEmpty(str) + " ".repeat(reallen - strlen) + nullToEmpty(rTerm);
    }
  }

  private static String nullToEmpty(String value) {
    if (value == null) {
      return "";
    }
    return value;
  }
  
}
