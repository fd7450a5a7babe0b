package ru.ixravik.delta.foiv.common.utility;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Утилита E-mail.
 *
 */
public class MailUtil {

  private static final Logger log = LoggerFactory.getLogger(MailUtil.class);

  private MailUtil() {
    /* not called */
  }

  /**
   * The local part allows letters, digits and "+_.!-". The domain needs at least one label
   * followed by a dot, then 2 to 6 letters, so a domain without a dot fails. The pattern is
   * unanchored so it can be used to search text.
   */
  private static final String MAIL_REGEX =
      "[A-Za-z0-9+_.!-]+@(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,6}";

  /**
   * Получить регулярное выражение для поиска адресов E-mail в произвольном тексте.
   * @return Регулярное выражение для определения одного или ряда адресов E-mail через разделитель
   */
  public static String getMailRegex() {
    return MAIL_REGEX;
  }

  /**
   * Получить регулярное выражение для контроля одного адреса E-mail.
   * @return Регулярное выражение для определения одного адреса E-mail
   */
  public static String getOneMailRegex() {
    return "^" + MAIL_REGEX + "$";
  }

  /**
   * Проверить корректность адреса E-mail. 
   * @param email E-mail
   * @param trim Применить trim к адресу перед проверкой
   * @return Истина если адрес корректен
   */
  public static boolean isValidMail(String email, boolean trim) {
    // Null or blank input is rejected before matching. With trim false, surrounding spaces make an
    // address invalid.
    return email == null || email.isBlank() ? false :
      Pattern.matches(getOneMailRegex(), trim ? email.trim() : email);
  }

  public static boolean isValidMail(String email) {
    return isValidMail(email, true);
  }

  /**
   * Получить список адресов E-mail отмеченных в заданной строке через разделитель.
   * Пустые адреса и пробелы вокруг игнорируются.
   * @param emails Список через разделитель
   * @param delim Строка разделитель, если пустая или null, использовать ","
   * @param validOnly Если истина отбросить некорректные адреса E-mail
   * @return Список E-mail
   */
  public static List<String> getMailList(String emails, String delim, boolean validOnly) {
    // getListFromString returns null for blank input or when every item is blank, and that becomes
    // an empty list here. The delimiter goes to String.split as a regular expression, so "." or
    // "|" must be escaped.
    List<String> mails = StringUtil.getListFromString(emails,
        delim == null || delim.isBlank() ? "," : delim, true);
    if (mails == null) {
      return List.of();
    } else if (!validOnly) {
      return mails;
    }
    return mails.stream().filter(MailUtil::isValidMail).collect(Collectors.toList());
  }
  
  /**
   * Получить список корректных адресов E-mail отмеченных в заданной строке через разделитель.
   * Отсекаются произвольные пробелы вокруг разделителя. 
   * Дублирующие адреса E-mail отбрасываются (опционально).
   * @param emails Список через разделитель
   * @param delim Строка разделитель
   * @param uniqOnly Если истина отбросить дублирующие адреса, иначе оставить все
   * @return Список корректных E-mail
   */
  public static List<String> getValidMailList(String emails, String delim, boolean uniqOnly) {
    List<String> mails = StringUtil.getListFromString(emails,
        delim == null || delim.isBlank() ? "," : delim, true);
    if (mails == null) {
      return List.of();
    } else if (uniqOnly) {
      // distinct keeps the first occurrence and compares case-sensitively, so addresses differing
      // only in letter case are all kept.
      return mails.stream().filter(MailUtil::isValidMail).distinct().collect(Collectors.toList());
    } else {
      return mails.stream().filter(MailUtil::isValidMail).collect(Collectors.toList());
    }
  }

  /**
   * Получить список некорректных адресов E-mail по заданному списку адресов. 
   * Дублирующие адреса E-mail сохраняются.
   * Пустые адреса и пробелы вокруг разделителя удаляются.
   * @param emails Список E-mail через разделитель
   * @param delim Строка разделитель
   * @return Список некорректных E-mail (с дублированием)
   */
  public static List<String> getInvalidMailList(String emails, String delim) {
    List<String> mails = StringUtil.getListFromString(emails,
        delim == null || delim.isBlank() ? "," : delim, true);
    if (mails == null) {
      return List.of();
    } else {
      return mails.stream().filter(m -> !isValidMail(m)).collect(Collectors.toList());
    }
  }

}
