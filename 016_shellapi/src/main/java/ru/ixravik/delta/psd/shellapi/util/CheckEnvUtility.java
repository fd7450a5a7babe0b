/*
 * Checks whether the runtime environment suits the application: the default locale and charset,
 * available RAM, the process's hard open-file limit, whether an Apache POI streaming workbook can
 * be created, and database settings read through a DataSource. The single-value checks return null
 * on success or a formatted message on failure, while checkDb returns a list of CheckDbParResult
 * entries. checkDb opens a connection only to learn the database type from its URL, then passes a
 * JdbcTemplate to one of four per-type routines that walk the EnvDbPar entries of that type. The
 * static test flag, set through setTest, is shared by all of them: it swaps the allowed locale
 * sets and replaces every database query with the parameter's test value.
 */
package ru.ixravik.delta.psd.shellapi.util;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;

import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.common.utulity.DbUtil;
import ru.ixravik.delta.common.utulity.StringUtil;
import ru.ixravik.delta.psd.shellapi.model.env.CheckDbParResult;
import ru.ixravik.delta.psd.shellapi.model.env.EnvDbPar;

/**
 *
 * Класс предназначен для проверки окружения работоспособности
 * приложения.
 *
 */
public class CheckEnvUtility {

    private final static Logger log = LoggerFactory.getLogger(CheckEnvUtility.class);

    /**
     * Read by getEnaLocPart and the four database routines; being static, one setTest call changes
     * the behaviour for every caller in the JVM.
     */
    private static boolean test = false;

    /**
     * Selects what checkLocale compares; CODING refers to the default charset, not to a field of
     * the Locale.
     */
    public enum LocalePart {
        COUNTRY,
        LANG,
        CODING
    }

    /**
     * Allowed values in normal mode, matched by exact, case-sensitive Set.contains, so a country
     * of "ru" or a charset named "utf-8" would be reported as invalid.
     */
    static final Set<String> LOC_COUNTRY = Set.of("RU");
    static final Set<String> LOC_LANG = Set.of("ru");
    static final Set<String> LOC_CODING = Set.of("UTF-8", "windows-1251");
    /**
     * Each of these formats takes the actual value first and the allowed set, printed via
     * Set.toString, second.
     */
    static final String ERR_COUNTRY = "Недопустимый код страны для текущей локали '%s'. Допустимы: '%s'";
    static final String ERR_LANG = "Недопустимый код языка для текущей локали '%s'. Допустимы: '%s'";
    static final String ERR_CODING = "Недопустимая кодировка по умолчанию '%s'. Допустимы: '%s'";

    /**
     * Для проверки работоспособности
     */
    static final Set<String> TEST_LOC_COUNTRY = Set.of("BB", "CC", "EE");
    /**
     * Replace the LOC_* sets in getEnaLocPart while test is true.
     */
    static final Set<String> TEST_LOC_LANG = Set.of("ab", "ba", "ee");
    static final Set<String> TEST_LOC_CODING = Set.of("KOI8-R", "ISO-8859-5");

    /**
     * Bytes per megabyte, used to turn OSHI byte counts and the JVM maximum into whole megabytes.
     */
    static final int MB = 1024 * 1024;
    /**
     * Arguments in order: available megabytes including this process's resident set, the resident
     * set alone, then the required amount.
     */
    static final String ERR_RAM = "Недостаточно доступной памяти, Мб: %d (%d). Требуется: %d";
    static final String FAIL_RAM = "Доступная память не может быть проверена: %s";
    static final String FAIL_NOFILE = "Лимит количества файлов не может быть проверена: %s";

    static final String ERR_JRE = "Требуемые библиотеки шрифтов для JRE не установлены";

    /**
     * Lowest hard open-file limit that checkNofile accepts.
     */
    static final int MINNOFILE = 50000;

    static final String ERR_NOFILE = "Недостаточный лимит количества файлов %d. Требуется: %d";

    static final String VER_VALID = "Проверка версии '%s' успешна";
    /**
     * VER_INVALID reports a minimum-version failure, VER_NOT_MATCH an exact-match failure used
     * only for H2; both take the actual value, the database alias, then the required value.
     */
    static final String VER_INVALID = "Версия %s '%s' не поддерживается: требуется не ниже %s";
    static final String VER_NOT_MATCH = "Версия %s '%s' не поддерживается: требуется %s";

    /**
     * The PAR_* formats take the parameter name and database alias, then the actual value or the
     * error message.
     */
    static final String PAR_VALID = "Проверка параметра БД '%s' для '%s' успешна";
    static final String PAR_INVALID = "Некорректное значение параметра БД '%s' для '%s': %s";
    static final String PAR_NOT_GET = "Не получено значение параметра БД '%s' для '%s': %s";

    /**
     * Проверка предварительных условий для текущей локали JRE
     * Условие - работа из под РФ локали в допустимой кодировке
     *
     * @param part часть локали для проверки
     * @return сообщение о невыполнении условий
     */
    public static String checkLocale(LocalePart part) {
        // Read once per call; a change of the default locale by other code between calls is picked
        // up on the next call.
        Locale cl = Locale.getDefault();
        Set<String> locEnaData = getEnaLocPart(part);
        // Each case returns a message only when the actual value is missing from the allowed set.
        // For example, default locale en_US with part COUNTRY in normal mode gives a message
        // naming 'US' and '[RU]'.
        switch (part) {
            case COUNTRY:
                if (!locEnaData.contains(cl.getCountry())) {
                    return String.format(ERR_COUNTRY, cl.getCountry(), locEnaData.toString());
                }
                break;
            case LANG:
                if (!locEnaData.contains(cl.getLanguage())) {
                    return String.format(ERR_LANG, cl.getLanguage(), locEnaData.toString());
                }
                break;
            case CODING:
                // The display name of the default charset is compared as-is, so it must spell a
                // name exactly like "UTF-8" or "windows-1251".
                if (!locEnaData.contains(Charset.defaultCharset().displayName())) {
                    return String.format(ERR_CODING, Charset.defaultCharset().displayName(),
                            locEnaData.toString());
                }
                break;
            default:
                /* Ничего не проверяем */
        }
        return null;
    }

    /**
     * Проверка ресурсов системы (минимум RAM).
     *
     * @param checkRAMSize проверка доступности памяти, мегабайт
     * @return null = проверка выполнена успешно, есть строка = ошибка
     */
    public static String checkRam(int checkRAMSize) {
        // A new SystemInfo is created per call; nothing is cached between checks.
        SystemInfo si = new SystemInfo();
        try {
            // The resident set of this process is added back to the memory the OS reports as
            // available, so memory the application already holds counts toward the requirement.
            // Example: 700 MB available plus 300 MB resident gives 1000, and checkRAMSize 1024
            // fails with "1000 (300). Требуется: 1024"; the sum is divided after adding,
            // truncating toward zero.
            long rss = si.getOperatingSystem().getCurrentProcess().getResidentSetSize();
            long avail = (si.getHardware().getMemory().getAvailable() + rss) / MB;
            if (avail < checkRAMSize) {
                return String.format(ERR_RAM, avail, rss / MB, checkRAMSize);
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            return String.format(FAIL_RAM, e.getMessage() != null ? e.getMessage() : "неизвестно");
        }
    }

    /**
     * Тест на признвк того, что JRE может работать с библитекой для формата Excel.
     *
     * @return null = проверка выполнена успешно, есть строка = ошибка
     */
    public static String checkJre() {
        // Creating a workbook with a one-row window and a sheet exercises the POI classes;
        // catching Error as well as Exception turns class-loading failures such as
        // NoClassDefFoundError into ERR_JRE instead of letting them escape.
        try (var workbookSAX = new SXSSFWorkbook(1)) {
            var currentSheetSAX = workbookSAX.createSheet("sheet1");
            // dispose removes the temporary files backing the streamed sheet before
            // try-with-resources closes the workbook.
            workbookSAX.dispose();
            currentSheetSAX = null;
            return null;
        } catch (Exception|Error e) {
            return ERR_JRE;
        }
    }

    /**
     * Проверка, что жёсткий лимит количества открытых файлов процесса
     * не ниже MINNOFILE.
     *
     * @return null = проверка выполнена успешно, есть строка = ошибка
     */
    public static String checkNofile() {
        SystemInfo si = new SystemInfo();
        try {
            OSProcess process = si.getOperatingSystem().getCurrentProcess();
            // A null current process yields a FAIL_NOFILE message rather than a
            // NullPointerException.
            if (process == null) {
                return String.format(FAIL_NOFILE, "неизвестно");
            }
            long nofile = process.getHardOpenFileLimit();
            // Example: a hard limit of 4096 gives "4096. Требуется: 50000"; any value of 50000 or
            // more passes.
            if (nofile < MINNOFILE) {
                return String.format(ERR_NOFILE, nofile, MINNOFILE);
            } else {
                return null;
            }
        } catch (Exception e) {
            return String.format(FAIL_NOFILE, e.getMessage() != null ? e.getMessage() : "неизвестно");
        }
    }

    /**
     * Проверка системных свойств БД для DataSource.
     *
     * @param dataSource - источник данных
     * @param db         - имя БД
     * @return итог проверки
     */
    public static List<CheckDbParResult> checkDb(DataSource dataSource, String db) {
        // The alias db is used only in messages; a null source yields one failure result with no
        // parameter attached.
        if (dataSource == null) {
            return List.of(CheckDbParResult.makeFailResult(null,
                    String.format("Параметры '%s' не могут быть проверены (БД не задана)", db)));
        } else {
            // This connection serves only to read the URL for type detection and is closed when
            // the try ends; JdbcTemplate obtains its own connections from the same DataSource for
            // each query, so during the checks two connections can be held.
            try (Connection conn = dataSource.getConnection()) {
                JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
                switch (DbUtil.getDbType(conn.getMetaData().getURL())) {
                    case POSTGRES:
                        return checkPgAll(jdbcTemplate, db);
                    case ORACLE:
                        return checkOraAll(jdbcTemplate, db);
                    case MSSQL:
                        return checkMsSqlAll(jdbcTemplate, db);
                    case H2:
                        return checkH2All(jdbcTemplate, db);
                    // An unrecognised URL yields one failure result rather than an empty list.
                    case UNKNOWN:
                        return List.of(CheckDbParResult.makeFailResult(null,
                                String.format("Параметры '%s' не могут быть проверены (неизвестный тип БД)", db)));
                    default:
                        return null;
                }
            } catch (SQLException e) {
                return List.of(CheckDbParResult.makeFailResult(null,
                        String.format("Параметры '%s' не могут быть проверены (ошибка соединения '%s')",
                                db, e.getMessage())));
            }
        }
    }

    /**
     * Получить оценку минимальной RAM для текущей конфигурации.
     * @param mxJvm MaxValueJVM
     * @return требуемая RAM, Мб
     */
    public static int getMinRam(long mxJvm){
        // Truncates the JVM maximum from bytes to whole megabytes; for example 2147483648 bytes
        // gives 2048. toIntExact throws ArithmeticException if the quotient exceeds the int range.
        return Math.toIntExact(mxJvm / CheckEnvUtility.MB);
    }

    /**
     * Привязанные ограничения по кодировкам для локали.
     *
     * @param part часть локали для проверки
     * @return Список разрешенных значений
     */
    private static Set<String> getEnaLocPart(LocalePart part) {
        // The test flag picks the TEST_* set; the default branch returns an empty set, against
        // which any value fails.
        switch (part) {
            case COUNTRY:
                return test ? TEST_LOC_COUNTRY : LOC_COUNTRY;
            case LANG:
                return test ? TEST_LOC_LANG : LOC_LANG;
            case CODING:
                return test ? TEST_LOC_CODING : LOC_CODING;
            default:
                return Set.of();
        }
    }

    /**
     * Сравнивает два datasource по пользователю и URL соединения.
     *
     * @param ds1 source 1
     * @param ds2 source 2
     * @return true если у источников разные пользователи и разные URL
     */
    private static boolean isDbEquals(DataSource ds1, DataSource ds2) {
        // Both connections are opened together and closed by try-with-resources. The result is
        // true only when both user names differ and both URLs differ; a null or closed connection,
        // a matching user, a matching URL or any SQLException gives false. Example: same URL with
        // different users returns false.
        try (Connection conn1 = ds1.getConnection(); Connection conn2 = ds2.getConnection()) {
            if (conn1 == null || conn2 == null || conn1.isClosed() || conn2.isClosed()) {
                return false;
            } else {
                if (conn1.getMetaData().getUserName().equals(conn2.getMetaData().getUserName())) {
                    return false;
                } else {
                    if (conn1.getMetaData().getURL().equals(conn2.getMetaData().getURL())) {
                        return false;
                    } else {
                        /* Если БД разные, то дополнительно нужно проверить на предмет
                         * того, что по сетему пути лежит одно и то же */
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Проверяет все условия для работы с PosgtreSQL.
     *
     * @param jdbcTmpl шаблон
     * @param db       псевдоним БД
     * @return список результатов проверки
     */
    private static List<CheckDbParResult> checkPgAll(JdbcTemplate jdbcTmpl, String db) {
        // Results follow the declaration order of EnvDbPar, one entry per POSTGRES parameter that
        // reaches a branch of the switch.
        List<CheckDbParResult> res = new ArrayList<>();
        for (EnvDbPar envDbPar : EnvDbPar.values()) {
            if (envDbPar.getDbType() == DbType.POSTGRES) {
                log.trace("checkPg req {} ({}) {}", envDbPar, db, envDbPar.getValues());
                try {
                    // In test mode the parameter's fixed test value is used and no SQL runs;
                    // otherwise the query must return exactly one row with one column, since
                    // queryForObject raises a DataAccessException for zero or several rows, which
                    // is caught below.
                    String realValue = test ? envDbPar.getTestValue() : jdbcTmpl.queryForObject(envDbPar.getSql(), String.class);
                    log.trace("checkPg real {}: {}", envDbPar, realValue);
                    switch (envDbPar) {
                        case PG_VER:
                            // The first entry of getValues is the minimum version; any
                            // non-negative compareVersion result passes.
                            if (StringUtil.compareVersion(realValue, envDbPar.getValues().get(0)) >= 0) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar, String.format(VER_VALID, db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(VER_INVALID,
                                        realValue, db, envDbPar.getValues().get(0))));
                            }
                            break;
                        case PG_SRV_ENC:
                        case PG_CLI_ENC:
                        case PG_DEF_TX:
                        case PG_STD_CNF_STR:
                            // Case-insensitive match against any allowed value; a null realValue
                            // never matches, because equalsIgnoreCase(null) is false, so it is
                            // reported with "null" as the value.
                            if (envDbPar.getValues().stream().anyMatch(v -> v.equalsIgnoreCase(realValue))) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar,
                                        String.format(PAR_VALID, envDbPar.getName(), db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_INVALID,
                                        envDbPar.getName(), db, realValue)));
                            }
                            break;
                        // A POSTGRES parameter without a branch here adds no result at all, only
                        // an error log entry, so the list can be shorter than the number of such
                        // parameters.
                        default:
                            log.error("checkPg unknown DbPar: {}", envDbPar);
                    }
                } catch (DataAccessException e) {
                    res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_NOT_GET,
                            envDbPar.getName(), db, e.getMessage())));
                }
            }
        }
        return res;
    }

    /**
     * Проверяет все условия для работы с Oracle.
     *
     * @param jdbcTmpl шаблон
     * @param db       псевдоним БД
     * @return список результатов проверки
     */
    private static List<CheckDbParResult> checkOraAll(JdbcTemplate jdbcTmpl, String db) {
        // Same flow as checkPgAll restricted to ORACLE parameters: a minimum-version check plus a
        // case-insensitive match for the character set.
        List<CheckDbParResult> res = new ArrayList<>();
        for (EnvDbPar envDbPar : EnvDbPar.values()) {
            if (envDbPar.getDbType() == DbType.ORACLE) {
                log.trace("checkOra req {} ({}) {}", envDbPar, db, envDbPar.getValues());
                try {
                    String realValue = test ? envDbPar.getTestValue() : jdbcTmpl.queryForObject(envDbPar.getSql(), String.class);
                    log.trace("checkOra real {}: {}", envDbPar, realValue);
                    switch (envDbPar) {
                        case ORA_VER:
                            if (StringUtil.compareVersion(realValue, envDbPar.getValues().get(0)) >= 0) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar, String.format(VER_VALID, db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(VER_INVALID,
                                        realValue, db, envDbPar.getValues().get(0))));
                            }
                            break;
                        case ORA_NLS_CS:
                            if (envDbPar.getValues().stream().anyMatch(v -> v.equalsIgnoreCase(realValue))) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar,
                                        String.format(PAR_VALID, envDbPar.getName(), db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_INVALID,
                                        envDbPar.getName(), db, realValue)));
                            }
                            break;
                        default:
                            // An unhandled ORACLE parameter is logged and produces no result.
                            log.error("checkOra unknown DbPar: {}", envDbPar);
                    }
                } catch (DataAccessException e) {
                    // The message of the DataAccessException becomes part of the failure text, and
                    // the remaining parameters are still checked.
                    res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_NOT_GET,
                            envDbPar.getName(), db, e.getMessage())));
                }
            }
        }
        return res;
    }

    /**
     * Проверяет все условия для работы с MSSQL.
     *
     * @param jdbcTmpl шаблон
     * @param db       псевдоним БД
     * @return список результатов проверки
     */
    private static List<CheckDbParResult> checkMsSqlAll(JdbcTemplate jdbcTmpl, String db) {
        // Same flow as checkPgAll for MSSQL parameters, except that a null query result is
        // normalised first.
        List<CheckDbParResult> res = new ArrayList<>();
        for (EnvDbPar envDbPar : EnvDbPar.values()) {
            if (envDbPar.getDbType() == DbType.MSSQL) {
                log.trace("checkMssql req {} ({}) {}", envDbPar, db, envDbPar.getValues());
                try {
                    String value = test ? envDbPar.getTestValue() : jdbcTmpl.queryForObject(envDbPar.getSql(), String.class);
                    // A null value becomes an empty string, so the version comparison and the
                    // messages get "" rather than null; for SQL_RCSI an empty string matches only
                    // if an allowed value is also empty.
                    String realValue = value != null ? value : "";
                    log.trace("checkMssql real {}: {}", envDbPar, realValue);
                    switch (envDbPar) {
                        case SQL_VER:
                            if (StringUtil.compareVersion(realValue, envDbPar.getValues().get(0)) >= 0) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar, String.format(VER_VALID, db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(VER_INVALID,
                                        realValue, db, envDbPar.getValues().get(0))));
                            }
                            break;
                        case SQL_RCSI:
                            if (envDbPar.getValues().stream().anyMatch(v -> v.equalsIgnoreCase(realValue))) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar,
                                        String.format(PAR_VALID, envDbPar.getName(), db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_INVALID,
                                        envDbPar.getName(), db, realValue)));
                            }
                            break;
                        default:
                            // An unhandled MSSQL parameter is logged and produces no result.
                            log.error("checkMssql unknown DbPar: {}", envDbPar);
                    }
                } catch (DataAccessException e) {
                    res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_NOT_GET,
                            envDbPar.getName(), db, e.getMessage())));
                }
            }
        }
        return res;
    }

    /**
     * Проверяет все условия для работы с H2.
     *
     * @param jdbcTmpl шаблон
     * @param db       псевдоним БД
     * @return список результатов проверки
     */
    private static List<CheckDbParResult> checkH2All(JdbcTemplate jdbcTmpl, String db) {
        // Same flow for H2 parameters, but the version must match exactly rather than meet a
        // minimum.
        List<CheckDbParResult> res = new ArrayList<>();
        for (EnvDbPar envDbPar : EnvDbPar.values()) {
            if (envDbPar.getDbType() == DbType.H2) {
                log.trace("checkH2 req {} ({}) {}", envDbPar, db, envDbPar.getValues());
                try {
                    String realValue = test ? envDbPar.getTestValue() : jdbcTmpl.queryForObject(envDbPar.getSql(), String.class);
                    log.trace("checkH2 real {}: {}", envDbPar, realValue);
                    switch (envDbPar) {
                        case H2_VER:
                            // Only a compareVersion result of zero passes; a newer version also
                            // fails and is reported with VER_NOT_MATCH.
                            if (StringUtil.compareVersion(realValue, envDbPar.getValues().get(0)) == 0) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar, String.format(VER_VALID, db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(VER_NOT_MATCH,
                                        realValue, db, envDbPar.getValues().get(0))));
                            }
                            break;
                        case H2_MODE:
                            // Case-insensitive match of the reported mode against any allowed
                            // value.
                            if (envDbPar.getValues().stream().anyMatch(v -> v.equalsIgnoreCase(realValue))) {
                                res.add(CheckDbParResult.makeOkResult(envDbPar,
                                        String.format(PAR_VALID, envDbPar.getName(), db)));
                            } else {
                                res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_INVALID,
                                        envDbPar.getName(), db, realValue)));
                            }
                            break;
                        default:
                            // An unhandled H2 parameter is logged and produces no result.
                            log.error("checkH2 unknown DbPar: {}", envDbPar);
                    }
                } catch (DataAccessException e) {
                    res.add(CheckDbParResult.makeFailResult(envDbPar, String.format(PAR_NOT_GET,
                            envDbPar.getName(), db, e.getMessage())));
                }
            }
        }
        return res;
    }

    /**
     * Режим тестирования.
     *
     * @param test включить
     */
    public static void setTest(final boolean test) {
        // Updates the shared static flag; it takes effect on the next check call of any kind,
        // locale or database.
        CheckEnvUtility.test = test;
    }

}
