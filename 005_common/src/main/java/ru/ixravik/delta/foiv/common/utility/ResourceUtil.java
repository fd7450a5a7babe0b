package ru.ixravik.delta.foiv.common.utility;

import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Получение ресурсов.
 * 
 */
public class ResourceUtil {
  
  private ResourceUtil() {
    /* not called */
  }

  /**
   * Получить входной поток ресурса по классу.
   * Перехват ошибки и возврат null вместо ошибки.
   * @param <T> Тип класса
   * @param clazz Класс вызова
   * @param path Маршрут к ресурсу из набора имен каталогов без чувствительности к платформе
   * @return Входной поток. null если ошибка получения
   */
  public static <T> InputStream getResourceAsStreamIgnoreError(Class<T> clazz, String... path) {
    try {
      // Without a leading "/" the name is resolved relative to the package of clazz. A missing
      // resource and any thrown exception both give null.
      return clazz.getResourceAsStream(String.join("/", path));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Получить файл ресурса по классу.
   * @param <T> Тип класса
   * @param clazz Класс вызова
   * @param path Маршрут к ресурсу из набора имен каталогов без чувствительности к платформе
   * @return Файловое представление ресурса. null если ресурс не найден
   */
  public static <T> File getResourceAsFileIgnoreError(Class<T> clazz, String... path) {
    // ClassLoader names are relative to the classpath root and take no leading "/". The URL is
    // converted through its URI, so escapes such as %20 are decoded.
    URL url = clazz.getClassLoader().getResource(String.join("/", path));
    if (url == null) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getFile());
    }
  }
    
}
