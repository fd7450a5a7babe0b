/*
 * Checks the static utility rules the jobs depend on by calling DbUtil, DateUtil, PropUtil and
 * FileUtil directly, without a Spring context. The database tests use a Mockito JdbcTemplate to
 * capture the SQL text and to simulate a failing connection. The file tests work in a JUnit
 * temporary folder that is fresh for each test. The last test writes a real DBF file in memory and
 * patches its header date bytes to check how FileUtil reads the year.
 */
package ru.ixravik.delta.common.utulity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.ixravik.delta.common.utulity.exception.DBCheckException;

/**
 * Rules of the 002_delta utilities that the KO jobs rest on: database type and schema per driver,
 * table copy SQL per database type, driver/URL checks of the profile, date conversions, the
 * config-file rewrite of the profile service and the file helpers of the NSI load.
 */
class UtilRulesTest {

    /**
     * JUnit creates and removes this folder for each test; the config, tree and DBF files all live
     * under it.
     */
    @TempDir
    Path dir;

    @Test
    void dbTypeAndSchemaFollowTheDriver() {
        // The type is derived from the driver class name, and null yields UNKNOWN rather than an
        // exception.
        assertThat(DbUtil.getDbType("org.postgresql.Driver")).isEqualTo(DbType.POSTGRES);
        // CheckEnvUtility passes the connection URL, not the driver class
        assertThat(DbUtil.getDbType("jdbc:postgresql://localhost:5432/ko_psd")).isEqualTo(DbType.POSTGRES);
        assertThat(DbUtil.getDbType("oracle.jdbc.OracleDriver")).isEqualTo(DbType.ORACLE);
        assertThat(DbUtil.getDbType("com.microsoft.sqlserver.jdbc.SQLServerDriver")).isEqualTo(DbType.MSSQL);
        assertThat(DbUtil.getDbType("org.h2.Driver")).isEqualTo(DbType.H2);
        assertThat(DbUtil.getDbType(null)).isEqualTo(DbType.UNKNOWN);

        // Postgres gets one schema per destination, PSD on Oracle and on MSSQL maps to a fixed
        // name, and UNKNOWN gives an empty string.
        assertThat(DbUtil.getSchemaName(DbDest.PSD, DbType.POSTGRES)).isEqualTo("delta_ko_psd");
        assertThat(DbUtil.getSchemaName(DbDest.NSI, DbType.POSTGRES)).isEqualTo("delta_ko_nsi");
        assertThat(DbUtil.getSchemaName(DbDest.PSD, DbType.ORACLE)).isEqualTo("DATA_ELO");
        assertThat(DbUtil.getSchemaName(DbDest.PSD, DbType.MSSQL)).isEqualTo("dbo");
        assertThat(DbUtil.getSchemaName(DbDest.NSI, DbType.UNKNOWN)).isEmpty();
    }

    @Test
    void createTableBuildsTheCopyStatementOfTheDatabaseType() {
        // The mock records the SQL text, so the exact statement can be verified without a
        // database.
        JdbcTemplate jdbc = mock(JdbcTemplate.class);
        // On Postgres the copy is a create table ... as select, with both names qualified by the
        // schema, and success is reported as true.
        assertThat(DbUtil.createTable(jdbc, DbType.POSTGRES, "delta_ko_nsi", "nsi_bnk", "nsi_bnk_tmpl")).isTrue();
        verify(jdbc).execute("create table delta_ko_nsi.nsi_bnk as select * from delta_ko_nsi.nsi_bnk_tmpl");
        // On MSSQL the same copy is written as select into.
        assertThat(DbUtil.createTable(jdbc, DbType.MSSQL, "delta_ko_nsi", "nsi_bnk", "nsi_bnk_tmpl")).isTrue();
        verify(jdbc).execute("select * into delta_ko_nsi.nsi_bnk from delta_ko_nsi.nsi_bnk_tmpl");

        // Once execute throws a Spring data access exception, createTable returns false instead of
        // passing the exception on.
        doThrow(new DataAccessResourceFailureException("down")).when(jdbc).execute(anyString());
        assertThat(DbUtil.createTable(jdbc, DbType.POSTGRES, "s", "t", "tmpl")).isFalse();
    }

    @Test
    void driverAndUrlChecksOfTheProfile() throws Exception {
        // A known driver class passes silently, and an unknown one raises DBCheckException.
        DbUtil.checkValidDriver("org.postgresql.Driver");
        assertThatThrownBy(() -> DbUtil.checkValidDriver("com.example.Driver")).isInstanceOf(DBCheckException.class);

        DbUtil.checkDriverUrl("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/ko_psd");
        // The URL's database type must match the driver's; the message tells a driver mismatch
        // apart from an unrecognised URL format.
        assertThatThrownBy(() -> DbUtil.checkDriverUrl("oracle.jdbc.OracleDriver", "jdbc:postgresql://localhost/x"))
            .isInstanceOf(DBCheckException.class).hasMessageContaining("Некорректный драйвер");
        assertThatThrownBy(() -> DbUtil.checkDriverUrl("org.postgresql.Driver", "jdbc:none:x"))
            .isInstanceOf(DBCheckException.class).hasMessageContaining("Некорректный формат URL");
    }

    @Test
    void dateConversionsKeepTheDayAndTheirDefaultFormats() {
        // toDate reads yyyy-MM-dd by default, while fromDate without a pattern writes dd-MM-yyyy,
        // so 2024-03-05 becomes 05-03-2024; a null pattern gives the ISO form back.
        Date day = DateUtil.toDate("2024-03-05");
        assertThat(DateUtil.fromDate(day)).isEqualTo("05-03-2024");
        assertThat(DateUtil.fromDate(day, null)).isEqualTo("2024-03-05");
        // FMT_PDMY parses the dotted day.month.year form into the same instant, so the two Date
        // objects are equal.
        assertThat(DateUtil.toDate("05.03.2024", DateUtil.FMT_PDMY)).isEqualTo(day);
        // A java.sql.Date built from the same millis converts back to the calendar day 2024-03-05.
        assertThat(DateUtil.toLocalDate(new java.sql.Date(day.getTime()))).isEqualTo(LocalDate.of(2024, 3, 5));

        // A null pattern makes toLocalDateTime use the same dotted date-time layout as
        // FMT_DMY_HMS; without a pattern, fromLocalDateTime returns epoch millis equal to this
        // Date.
        Date ts = DateUtil.toDateTime("05.03.2024 10:11:12", DateUtil.FMT_DMY_HMS);
        LocalDateTime ldt = DateUtil.toLocalDateTime("05.03.2024 10:11:12", null);
        assertThat(ldt).isEqualTo(LocalDateTime.of(2024, 3, 5, 10, 11, 12));
        assertThat(DateUtil.fromLocalDateTime(ldt)).isEqualTo(ts.getTime());
        assertThat(DateUtil.fromLocalDateTime(ldt, null)).isEqualTo("05.03.2024 10:11:12");
        // Blank or null input gives null rather than an exception.
        assertThat(DateUtil.toLocalDateTime(" ", null)).isNull();
        assertThat(DateUtil.toDate(null)).isNull();
    }

    @Test
    void configFileRewriteKeepsCommentsUpdatesAndAppendsKeys() throws Exception {
        Path cfg = dir.resolve("application.properties");
        // readProps on a file that does not exist yet returns an empty Properties.
        assertThat(PropUtil.readProps(cfg, StandardCharsets.UTF_8)).isEmpty();
        // The colons in the URL are escaped as the properties format requires, and readProps
        // unescapes them.
        Files.write(cfg, List.of("# каталоги", "", "path.nsi=/old/nsi", "app.datasource.psd.url=jdbc\\:postgresql\\://h/db"),
            StandardCharsets.UTF_8);

        Properties props = PropUtil.readProps(cfg, StandardCharsets.UTF_8);
        List<String> lines = PropUtil.readLines(cfg, StandardCharsets.UTF_8);
        // When every property already matches its line, updateLinesFromProps returns null to
        // signal that no rewrite is needed.
        assertThat(PropUtil.updateLinesFromProps(lines, props)).as("nothing changed").isNull();

        props.setProperty("path.nsi", "/new/nsi");
        props.setProperty("app.datasource.psd.username", "ko");
        // A changed key is rewritten in place; the comment, the blank line and the escaped URL
        // line stay as written, and a key absent from the file is appended at the end.
        List<String> newLines = PropUtil.updateLinesFromProps(lines, props);
        assertThat(newLines).containsExactly("# каталоги", "", "path.nsi=/new/nsi",
            "app.datasource.psd.url=jdbc\\:postgresql\\://h/db", "app.datasource.psd.username=ko");

        // The old file is kept under its name plus the suffix, so the backup still holds /old/nsi.
        FileUtil.writeLinesToFile(cfg, newLines, StandardCharsets.UTF_8, ".backup");
        assertThat(PropUtil.readProps(cfg, StandardCharsets.UTF_8))
            .containsEntry("path.nsi", "/new/nsi").containsEntry("app.datasource.psd.url", "jdbc:postgresql://h/db");
        assertThat(PropUtil.readProps(dir.resolve("application.properties.backup"), StandardCharsets.UTF_8))
            .containsEntry("path.nsi", "/old/nsi");
    }

    @Test
    void aContinuedValueIsRewrittenAsOneEntry() throws Exception {
        Properties props = new Properties();
        props.setProperty("path.nsi", "/nsi");
        props.setProperty("path.upload", "/up");
        // A value continued with a trailing backslash spans two lines, and the rewrite replaces
        // both with a single line, so three input lines become two.
        assertThat(PropUtil.updateLinesFromProps(List.of("path.nsi=/ns\\", "   i", "path.upload=/old"), props))
            .containsExactly("path.nsi=/nsi", "path.upload=/up");
    }

    @Test
    void fileHelpersOfTheNsiLoad() throws Exception {
        Path tree = Files.createDirectories(dir.resolve("tmp/a/b"));
        Files.writeString(tree.resolve("f.dbf"), "x");
        // delete removes a directory tree that still holds files, not only an empty folder.
        FileUtil.delete(dir.resolve("tmp").toFile());
        assertThat(dir.resolve("tmp")).doesNotExist();

        Path one = Files.createDirectories(dir.resolve("one"));
        File tmp = Files.writeString(one.resolve("out.dbf"), "x").toFile();
        // delTempFileAndDir removes the file together with its parent folder.
        FileUtil.delTempFileAndDir(tmp);
        assertThat(one).doesNotExist();

        // getMDPath turns backslashes into the platform separator; an .XML name is also
        // lowercased, while an .XSD name keeps its case.
        assertThat(FileUtil.getMDPath("Forms\\F0409101.XML")).isEqualTo("forms" + File.separator + "f0409101.xml");
        assertThat(FileUtil.getMDPath("Forms\\F0409101.XSD")).isEqualTo("Forms" + File.separator + "F0409101.XSD");

        // DBF header keeps the year as year-1900 (two digits in old files)
        assertThat(dbfDate(124, 3, 15)).isEqualTo(LocalDate.of(2024, 3, 15));
        assertThat(dbfDate(98, 4, 15)).isEqualTo(LocalDate.of(1998, 4, 15));
        // A stored 5 reads as 2005 rather than 1905, while 98 stays at 1998 and 124 gives 2024, so
        // small values count as two-digit years after 2000.
        assertThat(dbfDate(5, 2, 10)).isEqualTo(LocalDate.of(2005, 2, 10));
    }

    /**
     * Writes a DBF with one character field and one record through javadbf, then overwrites header
     * bytes 1 to 3 with the given year, month and day and returns the date that
     * FileUtil.getDbfDate reads back.
     */
    private LocalDate dbfDate(int year, int month, int day) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DBFWriter writer = new DBFWriter(out, StandardCharsets.US_ASCII);
        writer.setFields(new DBFField[]{new DBFField("BIK", DBFDataType.CHARACTER, 9)});
        writer.addRecord(new Object[]{"044525000"});
        writer.close();
        byte[] bytes = out.toByteArray();
        // The byte cast keeps the low eight bits; every year used here is below 128, so it is
        // stored unchanged.
        bytes[1] = (byte) year;
        bytes[2] = (byte) month;
        bytes[3] = (byte) day;
        // The year is part of the file name, so each call writes its own file in the shared
        // folder.
        File file = dir.resolve("nsi_" + year + ".dbf").toFile();
        Files.write(file.toPath(), bytes);
        Date date = FileUtil.getDbfDate(file);
        // A null date from getDbfDate is passed through as null.
        return date == null ? null : DateUtil.toLocalDate(date);
    }
}
