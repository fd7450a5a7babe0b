package ru.ixravik.delta.common.utulity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Утилиты обработки строк
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Получить список значений группы регулярного выражения для всех совпадений в строке.
     * @param value Строка
     * @param regex Регулярное выражение
     * @param group Номер группы
     * @return Список значений группы (пустой, если совпадений нет или строка null)
     */
    public static List<String> getMatchStrings(String value, String regex, int group) {
        List<String> res = new ArrayList<>();
        if (value == null) {
            return res;
        }
        Matcher matcher = Pattern.compile(regex).matcher(value);
        while (matcher.find()) {
            res.add(matcher.group(group));
        }
        return res;
    }

    /**
     * Сравнить две версии вида "12.2" или "1.4.200" по числовым частям.
     * Недостающие части считаются нулями, нечисловой хвост части не учитывается ("13beta2" - 13).
     * @return отрицательное, ноль или положительное число, если ver1 меньше, равна или больше ver2
     */
    public static int compareVersion(String ver1, String ver2) {
        String[] parts1 = ver1 == null ? new String[0] : ver1.trim().split("\\.");
        String[] parts2 = ver2 == null ? new String[0] : ver2.trim().split("\\.");
        int len = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < len; i++) {
            long v1 = i < parts1.length ? versionPart(parts1[i]) : 0;
            long v2 = i < parts2.length ? versionPart(parts2[i]) : 0;
            if (v1 != v2) {
                return Long.compare(v1, v2);
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        Matcher matcher = Pattern.compile("^\\s*(\\d+)").matcher(part);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }
}
