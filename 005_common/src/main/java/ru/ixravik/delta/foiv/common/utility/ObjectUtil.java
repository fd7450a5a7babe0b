package ru.ixravik.delta.foiv.common.utility;

/**
 * Функции работы с объектами
 */
public class ObjectUtil {

  private ObjectUtil() {
    /* not called */
  }

  /**
   * Возвращает значение заданного объекта, если его значение не null, иначе задаваемое значение по умолчанию 
   */
  public static <T> T nvl(T value, T def) {
    // Only value is tested; def may itself be null.
    return value == null ? def : value;
  }

}
