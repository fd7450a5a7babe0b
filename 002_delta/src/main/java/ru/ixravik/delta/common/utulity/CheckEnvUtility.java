package ru.ixravik.delta.common.utulity;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import oshi.SystemInfo;

public class CheckEnvUtility {
    /**
     * When true, checkLocale compares against the test sets instead of the real ones.
     */
    private static boolean test = false;
    static final Set<String> locCountry = Set.of("RU");
    static final Set<String> locLang = Set.of("ru");
    /**
     * Compared with Charset.displayName(), so entries must match that name exactly, for example
     * "UTF-8".
     */
    static final Set<String> locCoding = Set.of("UTF-8", "windows-1251");
    static final String errCountry = "Недопустимый код страны для текущей локали '%s'. Допустимы: '%s'";
    static final String errLang = "Недопустимый код языка для текущей локали '%s'. Допустимы: '%s'";
    static final String errCoding = "Недопустимая кодировка по умолчанию '%s'. Допустимы: '%s'";

    static final Set<String> testLocCountry = Set.of("BB","CC","EE");
    static final Set<String> testLocLang = Set.of("ab","ba","ee");
    static final Set<String> testLocCoding = Set.of("KOI8-R", "ISO-8859-5");
    /**
     * 1024 * 1024 bytes.
     */
    static final int MB = 1048576;
    static final String errRam = "Недостаточно доступной памяти, Мб: %d (%d). Требуется: %d";
    static final String errJre = "Требуемые библиотеки шрифтов для JRE не установлены";
    /**
     * Compared with the hard limit, not the soft one.
     */
    static final int MINNOFILE = 50000;
    static final String errNofile = "Недостаточный лимит количества файлов %d. Требуется: %d";
    public enum LocalePart {
        COUNTRY,
        LANG,
        CODING
    }

    /**
     * Проверка локали части окружения: COUNTRY, LANG, CODING
     * @param part - часть для проверки
     * @return null - все ок, иначе сообщение об ошибке
     */
    public static String checkLocale(LocalePart part) {
        Locale cl = Locale.getDefault();
        Set<String> locEnaData = getEnaLocPart(part);
        switch (part) {
            case COUNTRY:
                if(!locEnaData.contains(cl.getCountry())) {
                    return String.format(errCountry, cl.getCountry(), locEnaData.toString());
                }
                break;
            case LANG:
                if(!locEnaData.contains(cl.getLanguage())) {
                    return String.format(errLang, cl.getLanguage(), locEnaData.toString());
                }
                break;
            case CODING:
                // Checks the JVM default charset, not the locale.
                if(!locEnaData.contains(Charset.defaultCharset().displayName())) {
                    return String.format(errCoding, Charset.defaultCharset().displayName(), locEnaData.toString());
                }
                break;
        }
        return null;
    }

    /**
     * Проверка доступной памяти процессом
     * @param checkRAMSize - минимальный порог для проверки, Мб
     * @return null - все ок, иначе сообщение об ошибке
     */
    public static String checkRam(int checkRAMSize) {
        SystemInfo si = new SystemInfo();
        long rss = si.getOperatingSystem().getCurrentProcess().getResidentSetSize();
        // Memory the process already holds counts as available to it. Example: 2048 MB free plus
        // 512 MB resident gives 2560. With checkRAMSize 3000 this fails and reports "2560 (512)".
        // The division truncates.
        long avail = (si.getHardware().getMemory().getAvailable() + rss) / MB;
        if(avail < checkRAMSize) {
            return String.format(errRam, avail, (rss/MB), checkRAMSize);
        }
        return null;
    }

    /**
     * Проверка наличия библиотек шрифтов для JRE
     * @return null - все ок, иначе сообщение об ошибке
     */
    public static String checkJre() {
        try {
            // Builds a streaming workbook with a one-row window. Any exception, linkage error or
            // internal error is reported as missing font libraries.
            SXSSFWorkbook workbookSAX = new SXSSFWorkbook(1);
            SXSSFSheet currentSheetSAX = workbookSAX.createSheet("sheet1");
            // Deletes the temporary files that the streaming workbook created.
            workbookSAX.dispose();
            currentSheetSAX = null;
            workbookSAX = null;
        } catch (Exception | LinkageError | InternalError e) {
            return errJre;
        }
        return null;
    }

    /**
     * Проверка лимита количества открытых файлов у процесса
     * @return null - все ок, иначе сообщение об ошибке
     */
    public static String checkNofile() {
        SystemInfo si = new SystemInfo();
        long nofile = si.getOperatingSystem().getCurrentProcess().getHardOpenFileLimit();
        if(nofile < MINNOFILE) {
            return String.format(errNofile, nofile, MINNOFILE);
        }
        return null;
    }

    private static Set<String> getEnaLocPart(LocalePart part) {
        switch (part) {
            case COUNTRY: return test?testLocCountry:locCountry;
            case LANG: return test?testLocLang:locLang;
            case CODING: return test?testLocCoding:locCoding;
        }
        return Set.of();
    }

    /**
     * Converts bytes to whole megabytes, truncating: 4294967296 gives 4096. Throws
     * ArithmeticException if the result does not fit in an int.
     */
    public static int getMinRam(long mxJvm) {
        return Math.toIntExact(mxJvm / MB);
    }

    /**
     * Switches all later checkLocale calls, for every caller, to the test sets.
     */
    public static void setTest(boolean test) {
        CheckEnvUtility.test = test;
    }
}
