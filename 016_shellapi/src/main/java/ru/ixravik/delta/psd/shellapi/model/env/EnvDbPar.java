/*
 * Catalogues database settings to verify, grouped by DbType: Postgres, Oracle, MSSQL and H2. Each
 * constant carries the accepted values, a testValue, a display label in Russian and a query that
 * reads the live value. In every constant testValue is a string absent from its values list. Some
 * types have several checks, such as five for Postgres and one version check for H2. Callers can
 * filter on getDbType and run getSql for the matching engine.
 */
package ru.ixravik.delta.psd.shellapi.model.env;

import java.util.List;

import ru.ixravik.delta.common.utulity.DbType;

public enum EnvDbPar {
    /**
     * SPLIT_PART keeps the text before the first space, so a server_version such as "12.2 (Debian
     * ...)" becomes "12.2".
     */
    PG_VER(DbType.POSTGRES, List.of("12.2"), "11.1", "версия",
            "SELECT SPLIT_PART(setting, ' ', 1) FROM pg_settings WHERE name='server_version'"),
    PG_SRV_ENC(DbType.POSTGRES, List.of("UTF8", "WIN1251"), "WIN866", "кодировка БД",
            "SELECT setting FROM pg_settings WHERE name='server_encoding'"),
    PG_CLI_ENC(DbType.POSTGRES, List.of("UTF8", "WIN1251"), "WIN866", "кодировка клиента",
            "SELECT setting FROM pg_settings WHERE name='client_encoding'"),
    PG_DEF_TX(DbType.POSTGRES, List.of("read committed"), "read only", "уровень изоляции",
            "SELECT setting FROM pg_settings WHERE name='default_transaction_isolation'"),
    PG_STD_CNF_STR(DbType.POSTGRES, List.of("on"), "no-on", "режим экранирования символов",
            "SELECT setting FROM pg_settings WHERE name='standard_conforming_strings'"),
    /**
     * The LIKE prefix picks the database server row out of PRODUCT_COMPONENT_VERSION, which also
     * lists other components.
     */
    ORA_VER(DbType.ORACLE, List.of("10.2"), "9.8", "версия",
            "SELECT VERSION FROM PRODUCT_COMPONENT_VERSION WHERE PRODUCT LIKE 'Oracle Database%'"),
    ORA_NLS_CS(DbType.ORACLE, List.of("AL16UTF16", "AL32UTF8", "CL8MSWIN1251"), "CL8KOI8R", "кодировка БД",
            "SELECT value FROM nls_database_parameters WHERE parameter='NLS_CHARACTERSET'"),
    SQL_VER(DbType.MSSQL, List.of("11.0"), "10.1", "версия", "SELECT SERVERPROPERTY('productversion')"),
    /**
     * The flag column is cast to a one-character string so the result can be matched against the
     * string "1" in values; db_name() restricts the row to the current database.
     */
    SQL_RCSI(DbType.MSSQL, List.of("1"), "X", "уровень изоляции RCSI",
            "SELECT CAST(is_read_committed_snapshot_on AS VARCHAR(1)) " +
                    "FROM sys.databases WHERE name=db_name()"),
    H2_VER(DbType.H2, List.of("1.4.200"), "1.4.204", "версия", "SELECT H2VERSION()"),
    /**
     * Reads the compatibility mode from H2's settings table; REGULAR is the only accepted value.
     */
    H2_MODE(DbType.H2, List.of("REGULAR"), "NOREGULAR", "режим совместимости",
            "SELECT VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE NAME = 'MODE'");

    final DbType dbType;
    /**
     * Built with List.of, so each list is unmodifiable and holds no nulls.
     */
    final List<String> values;
    final String testValue;
    final String name;
    /**
     * Each query selects a single column.
     */
    final String sql;

    EnvDbPar(DbType dbType, List<String> values, String testValue, String name, String sql) {
        this.dbType = dbType;
        this.values = values;
        this.testValue = testValue;
        this.name = name;
        this.sql = sql;
    }

    public DbType getDbType() {
        return dbType;
    }

    /**
     * Hands out the unmodifiable List.of instance, so callers cannot alter the accepted set.
     */
    public List<String> getValues() {
        return values;
    }

    public String getTestValue() {
        return testValue;
    }

    public String getName() {
        return name;
    }

    public String getSql() {
        return sql;
    }
}
