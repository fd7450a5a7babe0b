/*
 * Static helpers that classify JDBC drivers by database type, check driver and URL pairs, open
 * short-lived connections to test reachability and the current schema, and run metadata and count
 * queries through a JdbcTemplate. Expected schema names come from a two-level lookup built in the
 * static initializer. The first level maps a DbType name to a key, and the second maps that key to
 * a schema name; the built-in defaults can be overridden by a /db/schemas.props resource. Each
 * connection-based check opens its own connection through getConnection and closes it before
 * returning, so calls share only those static maps. On database errors the metadata helpers log
 * the failure and return false, -1, null or an empty list instead of throwing.
 */
package ru.ixravik.delta.common.utulity;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.common.utulity.exception.DBCheckException;

public class DbUtil {

    private static final Logger log = LoggerFactory.getLogger(DbUtil.class);
    private static final String SELECT_COUNT_TMPL = "select count(*) from ";
    /**
     * Log pattern shared by checkConnection and getConnection. Its two placeholders take the URL
     * and then either the product name and version or the error message.
     */
    private static final String CHECK_CONN = "Check connection '{}': {}";

    private DbUtil() {
    }

    public static DbType getDbType(String driverName) {
        return DbType.getDbType(driverName);
    }

    public static boolean isH2(String driverName) {
        return getDbType(driverName) == DbType.H2;
    }

    public static boolean isMssql(String driverName) {
        return getDbType(driverName) == DbType.MSSQL;
    }

    public static boolean isOracle(String driverName) {
        return getDbType(driverName) == DbType.ORACLE;
    }

    public static boolean isPostgres(String driverName) {
        return getDbType(driverName) == DbType.POSTGRES;
    }

    public static boolean isValidDb(String driverName) {
        return getDbType(driverName) != DbType.UNKNOWN;
    }

    /**
     * Asks DriverManager which registered driver accepts the URL and returns that driver's class
     * name. It returns null when no driver accepts the URL or when the class maps to
     * DbType.UNKNOWN.
     */
    public static String getDriver(String url) {

        Driver driver;
        String driverName = null;
        try {
            driver = DriverManager.getDriver(url);
            driverName = driver.getClass().getName();
        } catch (SQLException ignored) {
            return null;
        }
        if (getDbType(driverName) == DbType.UNKNOWN) {
            return null;
        } else {
            return driverName;
        }
    }

    public static void checkValidDriver(String driverName) throws DBCheckException {

        if (getDbType(driverName) == DbType.UNKNOWN) {
            throw new DBCheckException(String.format("Недопустимое имя класса драйвера '%s'", driverName));
        }
    }

    /**
     * Passes only when the driver that DriverManager picks for the URL has exactly the given class
     * name; a mismatch reports both the expected and the actual class. A URL that no registered
     * driver accepts is reported as a URL format error.
     */
    public static void checkDriverUrl(String driverName, String url) throws DBCheckException {

        Driver driver = null;
        try {
            driver = DriverManager.getDriver(url);
            if (!driver.getClass().getName().equals(driverName)) {
                throw new DBCheckException(String.format("Некорректный драйвер '%s' для URL '%s' (%s)",
                    driverName,
                    url,
                    driver.getClass().getName()));
            }
        } catch (SQLException e) {
            throw new DBCheckException(String.format("Некорректный формат URL '%s': %s", url, e.getMessage()));
        }
    }

    /**
     * Opens a connection and closes it at once. On success it logs the product name and version at
     * trace level. Any SQLException, including one for a driver class that cannot be loaded, is
     * logged and rethrown as a DBCheckException that carries only the message.
     */
    public static void checkConnection(final String url, String driver, String username, String password)
            throws DBCheckException {

        try (Connection conn = getConnection(url, driver, username, password)) {
            log.trace(CHECK_CONN, url, conn.getMetaData().getDatabaseProductName() + " " +
                    conn.getMetaData().getDatabaseProductVersion());
        } catch (SQLException e) {
            log.error(CHECK_CONN, url, e.getMessage());
            throw new DBCheckException(e.getMessage());
        }
    }

    /**
     * Connects and compares the session's current schema with the configured NSI schema. H2 and
     * POSTGRES always pass, ORACLE compares ignoring case, MSSQL compares exactly, and any other
     * type leaves the result false. With the defaults, an ORACLE session in schema data_nsi passes
     * because it matches DATA_NSI when case is ignored.
     */
    @SuppressWarnings("DuplicatedCode")
    public static boolean isValidNsiConnSchema(final String url, String driver, String username, String password)
            throws SQLException {

        boolean ok = false;
        try (Connection conn = getConnection(url, driver, username, password)) {
            String schema = conn.getSchema();
            log.trace("Check NSI schema '{}': {}", url, schema);

            DbType dbType = getDbType(driver);
            switch (dbType) {
                case H2:
                case POSTGRES:
                    ok = true;
                    break;
                case ORACLE:
                    ok = getNsiSchemaName(dbType).equalsIgnoreCase(schema);
                    break;
                case MSSQL:
                    ok = getNsiSchemaName(dbType).equals(schema);
                    break;
                default:
            }
        } catch (SQLException e) {
            log.error("Check NSI schema '{}': {}", url, e.getMessage());
            throw e;
        }
        return ok;
    }

    /**
     * Same rules as the NSI check, but against the PSD schema name. With the defaults an MSSQL
     * session must be in exactly dbo, so DBO fails.
     */
    @SuppressWarnings("DuplicatedCode")
    public static boolean isValidPsdConnSchema(final String url, String driver, String username, String password)
            throws SQLException {

        boolean ok = false;
        try (Connection conn = getConnection(url, driver, username, password)) {
            String schema = conn.getSchema();
            log.trace("Check PSD schema '{}': {}", url, schema);

            DbType dbType = getDbType(driver);
            switch (dbType) {
                case H2:
                case POSTGRES:
                    ok = true;
                    break;
                case ORACLE:
                    ok = getPsdSchemaName(dbType).equalsIgnoreCase(schema);
                    break;
                case MSSQL:
                    ok = getPsdSchemaName(dbType).equals(schema);
                    break;
                default:
            }
        } catch (SQLException e) {
            log.error("Check PSD schema '{}': {}", url, e.getMessage());
            throw e;
        }
        return ok;
    }

    /**
     * Schema check for either destination, with the expected name taken from getSchemaName. A type
     * other than the four named ones fails. A mismatch is thrown as a DBCheckException that names
     * the destination title, the actual schema and the expected schema. An SQLException from
     * connecting or reading the schema is logged and rethrown unchanged.
     */
    @SuppressWarnings("DuplicatedCode")
    public static void checkConnSchema(DbDest db, final String url, String driver, String username, String password)
            throws SQLException, DBCheckException {

        try (Connection conn = getConnection(url, driver, username, password)) {
            String schema = conn.getSchema();
            log.trace("Check DB schema ({}) '{}': {}", db.getId(), url, schema);

            DbType dbType = getDbType(driver);
            String expSchema = getSchemaName(db, dbType);
            log.trace("Expected ({}): {} {}", db.getId(), dbType.toString(), expSchema);

            // Starts as true so that H2 and POSTGRES pass without a comparison; only the ORACLE,
            // MSSQL and default branches can clear it.
            boolean ok = true;
            switch (dbType) {
                case H2:
                case POSTGRES:
                    break;
                case ORACLE:
                    ok = expSchema.equalsIgnoreCase(schema);
                    break;
                case MSSQL:
                    ok = expSchema.equals(schema);
                    break;
                default:
                    ok = false;
            }
            if (!ok) {
                throw new DBCheckException(String.format("Некорректная схема БД (%s): '%s', ожидается '%s'",
                    db.getTitle(), schema, expSchema));
            }

        } catch (SQLException e) {
            log.error("Check DB schema ({}) '{}': {}", db.getId(), url, e.getMessage());
            throw e;
        }
    }

    @SuppressWarnings("DuplicatedCode")
    public static String getDbVersion(final String url, String driver, String username, String password)
            throws SQLException {

        try (Connection conn = getConnection(url, driver, username, password)) {
            return conn.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            log.error("Get db version '{}': {}", url, e.getMessage());
            throw e;
        }
    }

    /**
     * Builds a new DriverManagerDataSource on every call, so each caller gets an unpooled
     * connection that it must close. Spring throws IllegalStateException when the driver class
     * cannot be loaded. Wrapping it as an SQLException lets callers handle driver and connection
     * failures in one catch.
     */
    @SuppressWarnings("DuplicatedCode")
    private static Connection getConnection(final String url, String driver, String username, String password)
            throws SQLException {

        DriverManagerDataSource ds = new DriverManagerDataSource();
        try {
            ds.setDriverClassName(driver);
        } catch (IllegalStateException e) {
            log.error(CHECK_CONN, url, e.getMessage());
            throw new SQLException(e.getMessage());
        }
        ds.setUrl(url);
        ds.setUsername(username);
        ds.setPassword(password);

        return ds.getConnection();
    }

    /**
     * Resolves the schema in two steps: DbType name to key, then key to schema. For example,
     * ORACLE with PSD gives the key oracle.psd and then DATA_ELO, unless the properties resource
     * overrides it. A destination other than NSI or PSD yields an empty string, and a type missing
     * from the key maps yields null.
     */
    public static String getSchemaName(DbDest dbDest, DbType dbType) {
        switch (dbDest) {
            case NSI:
                return schemas.get(dbtokeynsi.get(dbType.toString()));
            case PSD:
                return schemas.get(dbtokeypsd.get(dbType.toString()));
            default:
                return "";
        }
    }

    public static String getPsdSchemaName(DbType db) {
        return schemas.get(dbtokeypsd.get(db.toString()));
    }

    public static String getNsiSchemaName(DbType db) {
        return schemas.get(dbtokeynsi.get(db.toString()));
    }

    public static boolean isDbParToPsd(String driverName) {
        return getDbType(driverName).isOneConn();
    }

    /**
     * Looks for a base table through DatabaseMetaData.getTables, with the schema and table names
     * folded to lower case if storesLowerCaseIdentifiers is true and to upper case otherwise. For
     * example, table Orders in schema delta_ko_psd is searched as orders in delta_ko_psd on a
     * lower-case store and as ORDERS in DELTA_KO_PSD otherwise. Views are not matched, and a
     * metadata failure is logged and reported as false.
     */
    public static boolean isTableExists(final JdbcTemplate jdbcTemplate, final String table, final String schema) {

        boolean ok = false;
        try {
            ok = JdbcUtils.extractDatabaseMetaData(Objects.requireNonNull(jdbcTemplate.getDataSource()),
                dbmd -> {
                    boolean isLower = dbmd.storesLowerCaseIdentifiers();
                    ResultSet rs = dbmd.getTables(null,
                        isLower ? schema.toLowerCase() : schema.toUpperCase(),
                        isLower ? table.toLowerCase() : table.toUpperCase(),
                        new String[]{"TABLE"});
                    boolean ok1 = rs.next();
                    rs.close();
                    return ok1;
                });
        } catch (MetaDataAccessException e) {
            log.error("isTableExists error {}.{}", schema, table, e);
        }

        return ok;
    }

    /**
     * Appends the name as written to the count query, so it may carry a schema prefix. Returns the
     * count, or -1 when the query fails or returns no row.
     */
    public static int getTableCount(JdbcTemplate jdbcTemplate, String tableName) {

        Integer res = 0;
        try {
            res = jdbcTemplate.query(SELECT_COUNT_TMPL + tableName, rs -> {
                int res1 = -1;
                if (rs.next()) {
                    res1 = rs.getInt(1);
                }
                return res1;
            });
            if (res == null) {
                res = 0;
            }
        } catch (DataAccessException e) {
            log.error("getTableCount error", e);
            res = -1;
        }
        log.trace("getTableCount table/result '{}'/{}", tableName, res);

        return res;
    }

    /**
     * Returns the first column of the first row, or null when there are no rows or the query
     * fails. ResultSet.getLong returns 0 for SQL NULL, so a NULL value comes back as 0.
     */
    public static Long getSelectLongValue(JdbcTemplate jdbcTemplate, String select) {

        Long res = null;
        try {
            res = jdbcTemplate.query(select, rs -> {
                Long res1 = null;
                if (rs.next()) {
                    res1 = rs.getLong(1);
                }
                return res1;
            });
        } catch (DataAccessException e) {
            log.error("getTableCount error", e);
        }
        log.trace("getSelectLongValue '{}", res);

        return res;
    }

    /**
     * Lists column names in the order that getColumns returns them, with the same case folding as
     * isTableExists; a missing table gives an empty list. A metadata failure gives an immutable
     * empty list, unlike the modifiable list returned on success.
     */
    public static List<String> getTableColumnName(final JdbcTemplate jdbcTemplate,
                                                  final String table,
                                                  final String schema) {

        List<String> cols;
        try {
            cols = JdbcUtils.extractDatabaseMetaData(Objects.requireNonNull(jdbcTemplate.getDataSource()),
                dbmd -> {
                    boolean isLower = dbmd.storesLowerCaseIdentifiers();
                    List<String> cols1 = new ArrayList<>();
                    ResultSet rs = dbmd.getColumns(null,
                        isLower ? schema.toLowerCase() : schema.toUpperCase(),
                        isLower ? table.toLowerCase() : table.toUpperCase(), null);
                    while (rs.next()) {
                        cols1.add(rs.getString("COLUMN_NAME"));
                    }
                    rs.close();
                    return cols1;
                });
        } catch (MetaDataAccessException e) {
            log.error("getTableColumnName error {}.{}", schema, table, e);
            cols = List.of();
        }

        return cols;
    }

    /**
     * Same lookup as getTableColumnName, but each row becomes an NsiColumnInfo holding the column
     * name, type name and column size that the driver reports.
     */
    public static List<NsiColumnInfo> getTableColumnInfo(final JdbcTemplate jdbcTemplate,
                                                         final String table,
                                                         final String schema) {

        List<NsiColumnInfo> cols;
        try {
            cols = JdbcUtils.extractDatabaseMetaData(Objects.requireNonNull(jdbcTemplate.getDataSource()),
                dbmd -> {
                    boolean isLower = dbmd.storesLowerCaseIdentifiers();
                    List<NsiColumnInfo> cols1 = new ArrayList<>();
                    ResultSet rs = dbmd.getColumns(null,
                        isLower ? schema.toLowerCase() : schema.toUpperCase(),
                        isLower ? table.toLowerCase() : table.toUpperCase(), null);
                    while (rs.next()) {
                        cols1.add(new NsiColumnInfo(rs.getString("COLUMN_NAME"),
                            rs.getString("TYPE_NAME"),
                            rs.getInt("COLUMN_SIZE")));
                    }
                    rs.close();
                    return cols1;
                });
        } catch (MetaDataAccessException e) {
            log.error("getTableColumnInfo error {}.{}", schema, table, e);
            cols = List.of();
        }

        return cols;
    }

    /**
     * Creates tableName in the same schema as a copy of tmplName's columns and rows. MSSQL uses
     * select into and every other type uses create table as select; for MSSQL, schema dbo, table
     * T2 and template T1, the statement is select * into dbo.T2 from dbo.T1. Any runtime failure
     * is logged and returned as false.
     */
    public static boolean createTable(JdbcTemplate jdbcTemplate,
                                      DbType dbType,
                                      String schemaName,
                                      String tableName,
                                      String tmplName) {

        String stmTmpl;
        if (dbType == DbType.MSSQL) {
            stmTmpl = "select * into %s.%s from %s.%s";
        } else {
            stmTmpl = "create table %s.%s as select * from %s.%s";
        }

        String stm = String.format(stmTmpl, schemaName, tableName, schemaName, tmplName);
        log.debug("createTable, table '{}': {}", tableName, stm);
        try {
            jdbcTemplate.execute(stm);
        } catch (RuntimeException e) {
            log.error("createTable {}.{}", schemaName, tableName, e);
            return false;
        }

        return true;
    }

    /**
     * Maps DbType.toString() to the key of that type's NSI schema in schemas; it is filled once by
     * the static initializer.
     */
    private static final Map<String, String> dbtokeynsi = new HashMap<>();

    private static final Map<String, String> dbtokeypsd = new HashMap<>();

    /**
     * Returns the live map itself, so changes made through it alter what getSchemaName and the
     * schema checks expect.
     */
    public static Map<String, String> getSchemas() {
        return schemas;
    }

    /**
     * Schema names keyed by lookup keys such as oracle.nsi; it holds the built-in defaults plus
     * any entries from the properties resource.
     */
    private static final Map<String, String> schemas = new HashMap<>();

    // default schema names, overridable from /db/schemas.props
    static {
        // These key strings are shared by the key maps and by schemas, and a schemas.props file
        // must use them as property names to override a default.
        String h2Nsi = "h2.nsi";
        String pgNsi = "pg.nsi";
        String oracleNsi = "oracle.nsi";
        String mssqlNsi = "mssql.nsi";
        String h2Psd = "h2.psd";
        String pgPsd = "pg.psd";
        String oraclePsd = "oracle.psd";
        String mssqlPsd = "mssql.psd";
        String dummy = "dummy";

        dbtokeynsi.putAll(Map.of(
            DbType.H2.toString(), h2Nsi,
            DbType.POSTGRES.toString(), pgNsi,
            DbType.ORACLE.toString(), oracleNsi,
            DbType.MSSQL.toString(), mssqlNsi,
            DbType.UNKNOWN.toString(), dummy
        ));

        dbtokeypsd.putAll(Map.of(
            DbType.H2.toString(), h2Psd,
            DbType.POSTGRES.toString(), pgPsd,
            DbType.ORACLE.toString(), oraclePsd,
            DbType.MSSQL.toString(), mssqlPsd,
            DbType.UNKNOWN.toString(), dummy
        ));

        schemas.putAll(Map.of(
            h2Nsi, "DELTA_KO_NSI",
            h2Psd, "DELTA_KO_PSD",
            pgNsi, "delta_ko_nsi",
            pgPsd, "delta_ko_psd",
            oracleNsi, "DATA_NSI",
            oraclePsd, "DATA_ELO",
            mssqlNsi, "delta_ko_nsi",
            mssqlPsd, "dbo",
            dummy, ""
        ));

        // Runs after the defaults are loaded, so a property with an existing key replaces the
        // default and a new key is simply added; an IOException is logged and leaves the defaults
        // in place. The block must stay after the three map declarations, because static
        // initializers run in textual order.
        try (InputStream propsStream = ResourceUtil.getResourceAsStreamIgnoreError(DbUtil.class, "/db",
                "schemas" + ".props")) {
            Properties propsSchemas = new Properties();
            propsSchemas.load(propsStream);
            propsSchemas.forEach((k, v) -> {
                schemas.put(k.toString(), v.toString());
            });
        } catch (IOException e) {
            log.error("Update props error: {}", e.getMessage());
        }
    }
}
