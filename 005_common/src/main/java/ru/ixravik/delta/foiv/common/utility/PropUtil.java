package ru.ixravik.delta.foiv.common.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ixravik.delta.foiv.common.utility.exception.PropException;

/**
 * Утилиты работы с файлами параметров и списками.
 * 
 */
public class PropUtil {
  
  private PropUtil() {
    /* not called */
  }

  /**
   * Чтение параметров из файла поставки.
   *
   * @param isProp Входной поток, откуда считываем параметры
   * @return Описание объекта с параметрами
   * @throws PropException Если есть проблемы с вводом-выводом или форматом
   */
  public static Properties readProps(InputStream isProp) throws PropException {
    Properties props = new Properties();
    try {
      props.load(isProp);
      return props;
    } catch (IOException | RuntimeException e) { // Ошибка ввода-вывода или формата
      throw new PropException("Ошибка при обработке файла параметров");
    }
  }

  /**
   * Чтение текстового файла в список строк.
   *
   * @param pathfile Путь к файлу
   * @param cs Кодировка файла, если null используется кодировка платформы
   * @return Содержимое файла в виде списка строк
   * @throws PropException Если есть проблемы с вводом
   */  
  public static List<String> readLines(Path pathfile, Charset cs) throws PropException {
    Charset filecs = cs != null ? cs : Charset.defaultCharset();
    List<String> result = null;
    try {
      result = Files.readAllLines(pathfile, filecs);
    } catch (IOException e) {
      throw new PropException(String.format("Некорректный файл или ошибка чтения '%s': %s", pathfile.toAbsolutePath().toString(), e.getMessage()));
    }
    return result;
  }

  /**
   * Чтение текстового файла в список строк.
   *
   * @param is Входной поток
   * @param cs Кодировка файла, если null, то используется кодировка платформы
   * @return Содержимое файла в виде списка строк
   */
  public static List<String> readLines(final InputStream is, final Charset cs) {
    Charset rcs = cs != null ? cs : Charset.defaultCharset();
    // The stream is not closed here; the caller owns it. All lines are read before returning.
    return new BufferedReader(new InputStreamReader(is, rcs)).lines().collect(Collectors.toList());
  }

  /**
   * Преобразование значения свойства к представлению Properties.
   *
   * @param value строковое значение свойства
   * @return строковое представление Properties (учет преобразований)
   */
  public static String convertPropValue(String value) {
    // The value is stored under a dummy key and "KEY=" is cut off, giving the escaped form that
    // Properties.store writes. The filter skips the date comment line that store adds first.
    // Example: "x=1" becomes "x\=1", and null becomes "".
    String key = "KEY";
    String keyeq = key + "=";
    Properties p = new Properties();
    p.setProperty(key, value == null ? "" : value);
    try (StringWriter sw = new StringWriter()) {
      p.store(sw, null);
      Optional<String> pval = sw.toString().lines().filter(s -> s.startsWith(keyeq)).findAny();
      return pval.map(s -> s.substring(keyeq.length())).orElse(value);
    } catch (IOException e) { // При ошибке вернуть исходное значение
      return value;
    }
  }

  /**
   * Корректировка строк из файла Properties на основании полученного списка
   * параметров
   *
   * @param lines Список строк, соответствующий файлу параметров
   * @param props Объект с параметрами
   * @return Скорректированный список строк в случае изменения данных из
   *         properties, иначе null
   * @throws PropException Если есть проблемы обработки данных из Properties
   */
  public static List<String> updateLinesFromProps(final List<String> lines, final Properties props) throws PropException {
    // Each entry is parsed on its own; blank and comment lines parse to nothing and are copied
    // unchanged. A value continued with a trailing backslash (an odd number of them) joins its
    // next line into one entry; comment lines are never continued.
    List<String> entries = new LinkedList<>();
    boolean continued = false;
    for (String s : lines) {
      entries.add(continued ? entries.remove(entries.size() - 1) + "\n" + s : s);
      continued = entries.get(entries.size() - 1).matches("(?s)\\s*[^#!\\s].*(?<!\\\\)(\\\\\\\\)*\\\\");
    }
    Set<String> linesKeySet = new HashSet<>();

    List<String> newLines = new LinkedList<>();
    boolean updated = false;
    Properties p = new Properties();
    for (String s : entries) {
      p.clear();
      try (StringReader sr = new StringReader(s)) {
        p.load(sr);
      } catch (IOException e) {
        throw new PropException("Ошибка обработки параметров: " + e.getMessage());
      }
      if (p.isEmpty()) {
        newLines.add(s);
        continue;
      }

      // Обработка записи параметра
      String key = (String) p.keySet().toArray()[0];
      // A single entry yields at most one key.
      linesKeySet.add(key);
      String srcValue = p.getProperty(key);
      String propValue = props.getProperty(key, srcValue);
      boolean changed = !srcValue.equals(propValue); // Значение изменено в заданных параметрах
      updated = updated || changed;

      // Unchanged values are also re-escaped, so a line such as "key : value" is rewritten as
      // "key=value".
      newLines.add(key + "=" + convertPropValue(changed ? propValue : srcValue));
    }

    // Обработка элементов, которых не было в файле поставки
    Set<String> propsSet = props.keySet().stream().map(v -> (String) v).collect(Collectors.toSet());
    // Keys present only in props are appended at the end in HashSet order, which is unspecified.
    propsSet.removeAll(linesKeySet);
    for (String k : propsSet) {
      newLines.add(k + "=" + convertPropValue(props.getProperty(k)));
    }

    // null means no value differs and no key was added, so there is nothing to write.
    return (!updated && propsSet.isEmpty()) ? null : newLines;
  }

}
