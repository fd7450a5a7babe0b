/*
 * Describes the JDBC databases the program knows: a display name, a driver class, a lowercase key
 * substring and two flags, oneConn and dropSchema. getDbType maps any driver string to a constant
 * by substring search. getValidDatabases builds a map from display name to driver class for every
 * constant except UNKNOWN.
 */
package ru.ixravik.delta.common.utulity;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum DbType {
                            //  имя базы
                            //                  имя драйвера
                            //                                  ключевая строка в драйвере
    H2  ("H2",             "org.h2.Driver",                     "h2",         true,     true),
    MSSQL ("MS SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "sqlserver", false, false),
    ORACLE ("Oracle",       "oracle.jdbc.OracleDriver",          "oracle",     false,    false),
    POSTGRES ("PostgreSQL",   "org.postgresql.Driver",           "postgresql", true,     true),
    UNKNOWN ("Not used",    "unknownDriver",                     "unknown",    false,    false);

    private final String dbName;
    private final String driverName;
    private final String driverKeyString;
    private final boolean oneConn;
    private final boolean dropSchema;

    DbType(String dbName, String driverName, String driverKeyString, boolean oneConn, boolean dropSchema) {
        this.dbName = dbName;
        this.driverName = driverName;
        this.driverKeyString = driverKeyString;
        this.oneConn = oneConn;
        this.dropSchema = dropSchema;
        // The key must appear in the lowercased driver name, or enum initialization fails and the
        // type cannot load. For example, "com.microsoft.sqlserver.jdbc.SQLServerDriver" contains
        // "sqlserver".
        if (!driverName.toLowerCase().contains(driverKeyString)) {
            throw new RuntimeException("Invalid DB type description");
        }
    }

    public static DbType getDbType(String driver) {
        // A null or empty driver yields UNKNOWN.
        if (driver == null || driver.isEmpty()) return UNKNOWN;
        // Checks run in the order POSTGRES, H2, ORACLE, MSSQL, and the first match wins. For
        // example, "org.postgresql.Driver" gives POSTGRES, and any string with none of the keys
        // falls through to UNKNOWN.
        if (driver.toLowerCase().contains(POSTGRES.getDriverKeyString())) {
            return POSTGRES;
        }
        if (driver.toLowerCase().contains(H2.getDriverKeyString())) {
            return DbType.H2;
        }
        if (driver.toLowerCase().contains(ORACLE.getDriverKeyString())) {
            return DbType.ORACLE;
        }
        if (driver.toLowerCase().contains(MSSQL.getDriverKeyString())) {
            return DbType.MSSQL;
        }
        return UNKNOWN;
    }

    public static Map <String, String> getValidDatabases() {
        // The display names are distinct, so toMap sees no duplicate keys. The map's iteration
        // order is not guaranteed.
        return Arrays.stream(DbType.values())
            .filter(t -> t != DbType.UNKNOWN)
            .map(t -> new AbstractMap.SimpleEntry<>(t.getDbName(), t.getDriverName()))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))
        ;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverKeyString() {
        return driverKeyString;
    }

    public boolean isOneConn() {
        return oneConn;
    }

    public boolean isDropSchema() {
        return dropSchema;
    }

}
