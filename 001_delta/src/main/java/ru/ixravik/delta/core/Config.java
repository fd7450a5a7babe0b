/*
 * Provides process-wide database connections and cached settings for two databases, PSD and NSI,
 * through static methods. When ConfigX.runJVM is set, each database has its own fixed pool, a
 * semaphore plus a synchronized map from connection to busy flag. A
 * setConnectionH2/Oracle/Postgres method fills the pool from environment variables, and this must
 * happen before getConnection, getDbType or anything that borrows a connection. Borrowers return
 * connections through the matching CloseConnection call. Without runJVM there are no pools:
 * connections come from ConfigX data sources and are closed on return, while paths and versions
 * come from ConfigX services. Paths, database type, version and UTF-8 byte support are computed on
 * first request and cached in static fields.
 */
package ru.ixravik.delta.core;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import javax.sql.DataSource;

import lombok.NonNull;

import oracle.jdbc.pool.OracleDataSource;

import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.core.data.ConnectionClosable;
import ru.ixravik.delta.core.services.ConfigX;

public class Config {

    private static final Logger log = LoggerFactory.getLogger(Config.class);

    /**
     * Read once in the static initializer; when true and a pool exists, debugInfo logs every
     * borrow and return.
     */
    private static final boolean debug; // for debug connections only

    private static int poolSize; // размер пула (не менее 3, может быть увеличен переменной окружения; 0 вне JVM)
    /**
     * Holds one permit per pooled connection; null outside JVM, and that null is what switches
     * borrowing and returning to direct DataSource use.
     */
    private static final Semaphore available;
    /**
     * The key set is fixed when a setConnection method fills the pool; only the flag changes, true
     * while lent and false once returned.
     */
    private static final Map<Connection, Boolean> connections; // <соединение, флаг занятости>

    private static final Semaphore availableNsi;
    private static final Map<Connection, Boolean> connectionsNsi; // аналогично для НСИ

    /**
     * Defaults to the moment the class was loaded until setBuildDate replaces it.
     */
    private static Date buildDate = new Date();
    /**
     * Incremented by the private getConnection and CloseConnection and reported by ShowStat.
     */
    private static int statCountConnGet = 0;   // счетчики
    private static int statCountConnClose = 0; // использования пула

    /**
     * Serves both as the default forms-list directory name and as the last path element that
     * getFormsListPathPsd strips off.
     */
    private final static String FORMSLIST = "formslist";
    /**
     * SimpleDateFormat is not thread-safe, so debugInfo formats under a lock on this instance.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private static File tempPath;
    private static File formsListPath;
    private static String formsListPathPsd;
    private static File logPath;
    private static String homePath;
    private static String filesPath;

    private static DbType dbType = null;
    private static DbType dbTypeNsi = null;

    private static String dbVersion = null;
    private static String dbVersionNsi = null;

    /**
     * null means not yet tested; the first getter call runs the query and caches the result.
     */
    private static Boolean supportGetBytesPsd = null; // возвращает ли getBytes кириллицу в UTF-8
    private static Boolean supportGetBytesNsi = null;

    /**
     * Computed once at class load; a missing os.name property defaults to "" and yields false.
     */
    private static boolean windows = System.getProperty("os.name", "").toLowerCase().contains("windows");

    static {
        // Examples: multithreaded with DELTA_CORE_CONNECTIONS=8 gives 8, with "2" gives 3, and a
        // missing or non-numeric value gives 3. Without multithreading the variable is ignored and
        // the size is 3. A digit string beyond int range makes parseInt throw during class
        // initialization.
        if (ConfigX.runJVM) {
            int size = 3;
            if (MainLogicMultiThreads.isMultiThreads()) {
                String val = System.getenv("DELTA_CORE_CONNECTIONS");
                if (val != null && val.matches("\\d+"))
                    size = Math.max(size, Integer.parseInt(val));
            }
            poolSize = size;
        } else
            poolSize = 0;
        // The maps are created only when the matching semaphore is, so either both exist or both
        // are null; code tests either one to pick pooled or direct mode.
        available = poolSize != 0 ? new Semaphore(poolSize) : null;
        connections = available != null ? Collections.synchronizedMap(new HashMap<>()) : null;
        availableNsi = poolSize != 0 ? new Semaphore(poolSize) : null;
        connectionsNsi = availableNsi != null ? Collections.synchronizedMap(new HashMap<>()) : null;
        debug = SysUtils.getenv("DELTA_CORE_CONNECTIONS_DEBUG");
    }

    /**
     * Получить соединение к БД, работа с пулами в зависимости от "runJVM".
     * Обязательно вернутЬ связь через CloseConnection после использования.
     */
    public static Connection getConnection() throws SQLException {
        // debugInfo runs before the permit is taken, so the logged free permits exclude this
        // request.
        debugInfo(true, available, connections);
        return getConnection(available, connections, ConfigX.dataSourcePsd);
    }

    /**
     * Получить соединение НСИ к БД, работа с пулами в зависимости от "runJVM".
     * Обязательно вернутЬ связь через CloseConnectionNsi после использования.
     */
    public static Connection getConnectionNsi() throws SQLException {
        debugInfo(false, availableNsi, connectionsNsi);
        return getConnection(availableNsi, connectionsNsi, ConfigX.dataSourceNsi);
    }

    /**
     * Lets getDbVersion and getURL pick the PSD or NSI pair with one flag; the same flag must be
     * passed to CloseConnection(boolean, Connection).
     */
    public static Connection getConnection(boolean psd) throws SQLException {
        return psd ? getConnection() : getConnectionNsi();
    }

    /**
     * Вернуть связь после использования, вспомогательный вызов.
     * Работа с пулами (или без оных) зависит от "runJVM".
     * connection - необходимая связь (найденная ранее с помощью getConnection)
     */
    public static void CloseConnection(Connection connection) {
        // In pooled mode the connection must have come from the PSD pool. A foreign connection is
        // added as a new free entry and an extra permit is released.
        debugInfo(true, available, connections);
        CloseConnection(available, connections, connection);
    }

    public static void CloseConnectionNsi(Connection connection) {
        debugInfo(false, availableNsi, connectionsNsi);
        CloseConnection(availableNsi, connectionsNsi, connection);
    }

    /**
     * The flag must match the one used to borrow; otherwise the connection lands in the other
     * pool's map and the other semaphore gains a permit.
     */
    public static void CloseConnection(boolean psd, Connection connection) {
        if (psd)
            CloseConnection(connection);
        else
            CloseConnectionNsi(connection);
    }

    // коннект и завершение можно сделать через try-with-resources
    public static ConnectionClosable getConnectionClosable() throws SQLException {
        // Closing the wrapper rolls back when auto-commit is off and then returns the connection
        // to the PSD pool, so a try-with-resources block never hands open work to the next
        // borrower.
        return new ConnectionClosableImpl(getConnection());
    }

    /**
     * Physically closes and forgets every pooled connection in both pools; semaphore permits stay
     * unchanged. Until a setConnection method refills the map, getConnection throws "pool is
     * busy". Because the map is empty, checkDataSource again allows a refill. Outside JVM both
     * maps are null and nothing happens.
     */
    public static void Clear() {
        Clear(connections);
        Clear(connectionsNsi);
    }

    public static String getURL() {
        return getURL(true);
    }

    public static String getURLNSI() {
        return getURL(false);
    }

    /**
     * Cached on first call: outside JVM the path comes from the config service, otherwise from
     * java.io.tmpdir.
     */
    public static File getTempPath() {
        if (tempPath == null) {
            if (!ConfigX.runJVM) {
                tempPath = new File(ConfigX.configService.getPathTemp());
            }
            else {
                tempPath = new File(System.getProperty("java.io.tmpdir"));
                log.debug("tempPath: {}", tempPath);
            }
        }
        return tempPath;
    }

    public static File getTempPath(@NonNull String uniqueId) {
        File result = new File (getTempPath(), uniqueId);
        if (!result.exists())
            result.mkdirs();
        return result;
    }

    public static File getFormsListPath() {
        if (formsListPath == null) {
            if (!ConfigX.runJVM) {
                formsListPath = new File (ConfigX.configService.getPathFormslist());
            }
            else {
                // Uses DELTA_CORE_FORMSLIST when set and non-empty; otherwise the relative name
                // "formslist" resolves against the working directory.
                formsListPath = new File(getenv("DELTA_CORE_FORMSLIST", FORMSLIST));
                log.debug("formsListPath: {}", formsListPath);
            }
        }
        return formsListPath;
    }

    public static String getFormsListPathPsd() {
        if (formsListPathPsd == null) {
            // toURI makes the path absolute; for example a directory named formslist under the
            // working directory yields the working directory. A path with another last element is
            // used as is and logged as an error.
            Path path= Path.of(getFormsListPath().toURI());
            if (path.endsWith(FORMSLIST)) {
                formsListPathPsd = path.getParent().toString();
            }
            else {
                formsListPathPsd = formsListPath.toString();
                log.error("formsListPath: {}", formsListPathPsd);
            }
        }
        return formsListPathPsd;
    }

    public static File getLogPath() {
        if (logPath == null) {
            if (!ConfigX.runJVM) {
                logPath = new File(ConfigX.configService.getPathLog());
            }
            else {
                // In JVM mode logs share the temporary directory.
                logPath = getTempPath();
                log.debug("logPath: {}", logPath);
            }
        }
        return logPath;
    }

    public static String getFilesPath() {
        if (filesPath == null) {
            if (!ConfigX.runJVM)
                filesPath = ConfigX.configService.getPathFile();
            else {
                // For example, a home path /opt/delta gives /opt/delta/files.
                filesPath =  Paths.get (getHomePath(), "files").toString();
                log.info("filesPath: {}", filesPath);
            }
        }
        return filesPath;
    }

    /**
     * Missing variables become "" through the one-argument getenv, so no null reaches the H2
     * driver. The schema variable is shared with the PostgreSQL setup.
     */
    public static void setConnectionH2() throws SQLException {
        setConnectionH2(getenv("DELTA_CORE_DATABASE_H2_URL"),
                getenv("DELTA_CORE_DATABASE_URL_SCHEMA_PSD"),
                getenv("DELTA_CORE_DATABASE_H2_USERNAME"),
                getenv("DELTA_CORE_DATABASE_H2_PASSWORD"));
    }

    public static void setConnectionH2 (String url, String schemaName, String username, String password)
            throws SQLException {
        setConnectionH2(connections, url, schemaName, username, password);
    }

    public static void setConnectionH2Nsi() throws SQLException {
        setConnectionH2Nsi(getenv("DELTA_CORE_DATABASE_H2_URL_NSI"),
                getenv("DELTA_CORE_DATABASE_URL_SCHEMA_NSI"),
                getenv("DELTA_CORE_DATABASE_H2_USERNAME"),
                getenv("DELTA_CORE_DATABASE_H2_PASSWORD"));
    }

    public static void setConnectionH2Nsi(String url, String schemaName, String username, String password)
            throws SQLException {
        setConnectionH2(connectionsNsi, url, schemaName, username, password);
    }

    /**
     * The variable holds only the part after the thin-driver prefix, which setConnectionOracle
     * prepends.
     */
    public static void setConnectionOracle() throws SQLException {
        setConnectionOracle(connections,
                getenv("DELTA_CORE_DATABASE_ORACLE_URL"),
                getenv("DELTA_CORE_DATABASE_ORACLE_USERNAME"),
                getenv("DELTA_CORE_DATABASE_ORACLE_PASSWORD"));
    }

    public static void setConnectionOracleNsi() throws SQLException {
        setConnectionOracle(connectionsNsi,
                getenv("DELTA_CORE_DATABASE_ORACLE_URL_NSI"),
                getenv("DELTA_CORE_DATABASE_ORACLE_USERNAME"),
                getenv("DELTA_CORE_DATABASE_ORACLE_PASSWORD"));
    }

    /**
     * The URL variable holds host and port; setConnectionPostgres adds the scheme prefix and fixes
     * the database name.
     */
    public static void setConnectionPostgres() throws SQLException {
        setConnectionPostgres(connections,
                getenv("DELTA_CORE_DATABASE_POSTGRESQL_URL"),
                getenv("DELTA_CORE_DATABASE_URL_SCHEMA_PSD"),
                getenv("DELTA_CORE_DATABASE_POSTGRESQL_USERNAME"),
                getenv("DELTA_CORE_DATABASE_POSTGRESQL_PASSWORD"));
    }

    public static void setConnectionPostgresNsi() throws SQLException {
        setConnectionPostgres(connectionsNsi,
                getenv("DELTA_CORE_DATABASE_POSTGRESQL_URL_NSI"),
                getenv("DELTA_CORE_DATABASE_URL_SCHEMA_NSI"),
                getenv("DELTA_CORE_DATABASE_POSTGRESQL_USERNAME"),
                getenv("DELTA_CORE_DATABASE_POSTGRESQL_PASSWORD"));
    }

    public static void ShowStat() {
        log.info("getConnection={}; CloseConnection={}; poolSize={}",
                statCountConnGet, statCountConnClose, poolSize);
    }

    public static boolean isRunJVM() {
        return ConfigX.runJVM;
    }

    /**
     * In JVM mode the type is read from a pooled connection's URL, so the PSD pool must already be
     * filled; an empty pool throws "No database connections". The value is cached after the first
     * success.
     */
    public static DbType getDbType() {
        if (dbType == null) {
            if (ConfigX.runJVM) {
                dbType = getDbType(connections);
                log.debug("PSD DB type: {}", dbType);
            }
            else {
                dbType = ConfigX.configService.getDbType (DbDest.PSD);
            }
        }
        return dbType;
    }

    public static DbType getDbTypeNsi() {
        if (dbTypeNsi == null) {
            if (ConfigX.runJVM) {
                dbTypeNsi = getDbType(connectionsNsi);
                log.debug("NSI DB type: {}", dbTypeNsi);
            }
            else {
                dbTypeNsi = ConfigX.configService.getDbType (DbDest.NSI);
            }
        }
        return dbTypeNsi;
    }

    /**
     * Borrows and returns one connection; for example major 12 and minor 4 give "12.4". On
     * SQLException the error is logged and DbType.UNKNOWN's text is returned. The finally block
     * ignores a null connection because CloseConnection skips null.
     */
    private static String getDbVersion(boolean psd) {
        Connection conn = null;
        try {
            conn = getConnection(psd);
            DatabaseMetaData dbMetaData = conn.getMetaData();
            return  String.format("%d.%d", dbMetaData.getDatabaseMajorVersion(), dbMetaData.getDatabaseMinorVersion());
        } catch (SQLException throwables) {
            log.error ("getDbVersion({}):{}", psd ? "PSD" : "NSI", throwables.getMessage());
        } finally {
            CloseConnection(psd, conn);
        }
        return DbType.UNKNOWN.toString();
    }

    public static String getDbVersion() {
        // A failure value from getDbVersion(boolean) is cached too, so the query is not retried.
        if (dbVersion == null)
            dbVersion = getDbVersion(true);
        return dbVersion;
    }

    public static String getDbVersionNsi() {
        if (dbVersionNsi == null)
            dbVersionNsi = getDbVersion(false);
        return dbVersionNsi;
    }

    public static boolean getSupportGetBytesPsd() {         // true -- все поддерживается
        // Runs the Cyrillic round-trip test once; false from an error is cached like a real
        // result.
        if (supportGetBytesPsd == null)
            supportGetBytesPsd = getSupportsGetBytes (true);
        return supportGetBytesPsd;
    }

    public static boolean getSupportGetBytesNsi() {         // true -- все поддерживается
        if (supportGetBytesNsi == null)
            supportGetBytesNsi = getSupportsGetBytes (false);
        return supportGetBytesNsi;
    }


    // *******************************************************************************************************************

    private static Connection getConnection(Semaphore available, Map<Connection,Boolean> connections, DataSource dataSource)
            throws SQLException {
        // Counted even when the call later fails or blocks.
        statCountConnGet++;
        // без пула (вне JVM) берем подключение из DataSource
        if (connections != null) {
            // Blocks without interruption until a permit is free. Permits and map entries are both
            // poolSize, so normally a permit guarantees one entry with a false flag.
            available.acquireUninterruptibly();
            // The synchronized map does not protect iteration, and two permit holders could
            // otherwise pick the same free entry; the scan and setValue run under the semaphore's
            // lock.
            synchronized (available) {
                for (Map.Entry<Connection, Boolean> item : connections.entrySet()) {
                    if (!item.getValue()) {
                        item.setValue(true);
                        return item.getKey();
                    }
                }
            }
            // Reached when the map has fewer free entries than permits, as after Clear or before a
            // setConnection method has filled the pool.
            throw new RuntimeException("Internal error: pool is busy");
        }
        else
            return dataSource.getConnection();
    }

    /**
     * A null connection is ignored and not counted, so callers can release in finally even when
     * borrowing failed.
     */
    private static void CloseConnection(Semaphore available, Map<Connection,Boolean> connections, Connection connection) {
        if (connection != null) {
            statCountConnClose++;
            if (connections != null)
                connections.put(connection, false);  // возвращаем в пул
            else {
                try {
                    connection.close();
                } catch (SQLException throwables) {
                    log.error(throwables.getMessage());
                }
            }
            if (connections != null)
                available.release();
        }
    }

    /**
     * Passing null semaphore and map forces the physical-close branch for each connection; close
     * errors are only logged, and the map is emptied afterwards.
     */
    public static void Clear(Map<Connection,Boolean> connections) {
        if (connections != null) {
            for (Connection connection : connections.keySet()) {
                CloseConnection(null, null, connection);
            }
            connections.clear();
        }
    }

    public static String getPluginVersion() {
        // In JVM mode the literal "JVM" is returned; outside it a missing plugin version is logged
        // and returned as "".
        if (!ConfigX.runJVM) {
            String res = ConfigX.configService.getPluginVersion();
            if (res != null)
                return res;
            else {
                log.error("getPluginVersion: отсутствует версия расширения");
                return "";
            }
        }
        else
            return "JVM";
    }

    public static String getPluginDate() {
        if (!ConfigX.runJVM) {
            String res = ConfigX.configService.getPluginDate();
            if (res != null) {
                // Reorders DD.MM.YYYY into YYYY-MM-DD; only the length and dot positions are
                // checked, not the digits.
                if ((res.length() == 10) && (res.charAt(2) == '.') && (res.charAt(5) == '.'))
                    return res.substring(6, 10)+'-'+res.substring(3,5)+'-'+res.substring(0,2);
                else {
                    log.error("getPluginDate: неизвестный формат даты расширения '{}' поддерживаемый DD.MM.YYYY", res);
                    return "";
                }
            }
            else {
                log.error("getPluginDate: отсутствует дата расширения");
                return "";
            }
        }
        else
            return SysUtils.dfUTC_DATE.format(new Date());
    }

    public static String getMetaVersion() {
        // Any exception from the metadata service is caught and logged, and "" is returned, as for
        // a null or empty version.
        if (!ConfigX.runJVM) {
            try {
                String res = ConfigX.metaInfoService.getMetaVersion();
                if ((res != null) && !res.isEmpty())
                    return res;
                else {
                    log.error("getMetaVersion: отсутствует версия метаданных");
                    return "";
                }
            } catch (Exception e) {
                log.error("getMetaVersion: {}", e.getMessage());
                return "";
            }
        }
        else
            return "JVM";
    }

    public static String getMetaDate() {
        // The timestamp is formatted with the same SysUtils date format used in JVM mode for the
        // current date.
        if (!ConfigX.runJVM) {
            try {
                Timestamp res = ConfigX.metaInfoService.getMetaTS();
                if (res != null)
                    return SysUtils.dfUTC_DATE.format(res);
                else {
                    log.error("getMetaDate: отсутствует версия метаданных");
                    return "";
                }
            } catch (Exception e) {
                log.error("getMetaDate: {}", e.getMessage());
                return "";
            }
        }
        else
            return SysUtils.dfUTC_DATE.format(new Date());
    }

    public static String getHomePath() {
        if (homePath == null) {
            // Cached on first call: user.dir in JVM mode, otherwise the config service's user
            // directory.
            homePath = ConfigX.runJVM ? System.getProperty("user.dir") : ConfigX.configService.getUserDir();
        }
        return homePath;
    }

    /**
     * Refuses to fill a pool that already has connections, so each pool is set once until Clear.
     * With singleConnection the pool size must be exactly 1.
     */
    private static void checkDataSource(Map<Connection,Boolean> connections, boolean singleConnection) {
        if (connections.size() != 0)
            throw new RuntimeException ("DataSource already exist");
        if (singleConnection && (poolSize != 1))
            throw new RuntimeException ("DataSource no pool");
    }

    private static void setConnectionH2(Map<Connection,Boolean> connections,
                                        String url, String schemaName, String username, String password)
            throws SQLException {
        // An H2 URL containing AUTO_SERVER=TRUE in any letter case is treated as not
        // single-connection. One connection per pool permit (poolSize) is opened and put into the map.
        checkDataSource(connections, !url.toUpperCase().contains("AUTO_SERVER=TRUE"));
        // Counts down from poolSize, so i == poolSize marks the first connection and the URL is
        // logged once.
        for (int i = poolSize; i > 0; i--) {
            Connection connection = DriverManager.getConnection(url, username, password);
            connection.setSchema(schemaName);
            if (i == poolSize)
                showURL(connection, poolSize);
            connections.put(connection,false);
        }
    }

    private static void setConnectionOracle (Map<Connection,Boolean> connections,
                                             String url, String username, String password) throws SQLException {
        checkDataSource(connections, false);
        // Enables the driver's implicit statement cache and passes the thin driver type and a
        // statement limit as connection properties.
        OracleDataSource oracleDataSource = new OracleDataSource();
        oracleDataSource.setImplicitCachingEnabled(true);
        oracleDataSource.setURL("jdbc:oracle:thin:@//" + url);
        oracleDataSource.setUser(username);
        oracleDataSource.setPassword(password);
        Properties props = new Properties();
        props.put("driverType","thin");
        props.put("MaxStatementsLimit","250");
        oracleDataSource.setConnectionProperties(props);
        buildPool(oracleDataSource, connections);
    }

    private static void setConnectionPostgres (Map<Connection,Boolean> connections,
                                               String url, String schemaName, String username, String password)
            throws SQLException {
        checkDataSource(connections, false);
        PGSimpleDataSource postgresDataSource = new PGSimpleDataSource();
        postgresDataSource.setURL("jdbc:postgresql://" + url);
        // The database name is fixed to "delta"; the URL supplies only host and port.
        postgresDataSource.setDatabaseName("delta");
        postgresDataSource.setCurrentSchema(schemaName);
        postgresDataSource.setUser(username);
        postgresDataSource.setPassword(password);
        buildPool(postgresDataSource, connections);
    }

    /**
     * Opens poolSize connections and registers each as free. The driver name is read from the
     * first connection only, and the chosen SQL then runs on every connection.
     */
    private static void buildPool(DataSource dataSource, Map<Connection,Boolean> connections) throws SQLException {
        String sql = null;
        for (int i=poolSize; i>0; i--) {
            Connection connection = dataSource.getConnection();
            if (i==poolSize) {
                showURL(connection, poolSize);
                // готовим sql для предварительного запуска
                String ver = connection.getMetaData().getDriverName().toLowerCase();
                // For Oracle each pooled session gets nls_sort=BINARY so ordering is binary; other
                // drivers get no setup statement and sql stays null.
                if (ver.contains("oracle"))
                    sql = "alter session set nls_sort=BINARY";
            }

            if (sql != null)
                try(Statement stmt = connection.createStatement()) {
                    stmt.execute(sql);
                }
            connections.put(connection,false);
        }
    }

    /**
     * Borrows a connection just to read its URL and always returns it; on SQLException the fixed
     * text "ошибка" is returned.
     */
    private static String getURL(boolean psd) {
        Connection connection = null;
        try {
            connection = getConnection(psd);
            return connection.getMetaData().getURL();
        } catch (SQLException throwables) {
            log.error("showDBMS: {}", throwables.getMessage());
            return "ошибка";
        } finally {
            CloseConnection(psd, connection);
        }
    }

    private static void debugInfo (boolean psd, Semaphore available, Map <Connection,Boolean> connections) {
        // Logs nothing unless debugging is on and the pool exists. It records the pool label,
        // time, thread, two names from StackTrace.getFuncName, free permits and waiting threads.
        if (debug && (available != null))
            synchronized (timeFormat) {
                log.info("{}# {}, {}: {}.{}; pool: {}; query: {}",
                        psd ? "ПСД"  : "НСИ", timeFormat.format( new Date()), Thread.currentThread().getName(),
                        StackTrace.getFuncName(5), StackTrace.getFuncName(4),
                        available.availablePermits(), available.getQueueLength());
            }
    }

    private static String getenv(String envName, String envNameDefault) {
        String res = System.getenv(envName);
        // A variable that is set but empty falls back to the default like a missing one.
        return (res != null && !res.isEmpty()) ? res : envNameDefault;
    }

    private static String getenv(String envName) {
        String res = System.getenv(envName);
        // Missing variables become "", never null.
        return res == null ? "" : res;
    }

    private static void showURL(Connection connection, int poolSize) throws SQLException {
        // Logs "single" only for a pool of one, otherwise the pool size.
        log.info("Connect to {} using {} mode: {}",
                connection.getSchema(),
                poolSize == 1 ? "single" : String.format("with pool %d", poolSize),
                connection.getMetaData().getURL());
    }

    private static DbType getDbType(Map<Connection,Boolean> connections) {
        // Every connection in a pool comes from the same URL, so the first key from the map's
        // iterator is enough.
        if ((connections.size() != 0) && connections.keySet().iterator().hasNext()) {
            Connection connection = connections.keySet().iterator().next();
            try {
                return DbType.getDbType(connection.getMetaData().getURL());
            } catch (SQLException throwables) {
                throw new RuntimeException(throwables);
            }
        }
        else
            throw new RuntimeException("No database connections");
    }

    /**
     * Selects a Cyrillic literal from delta_db_info, which needs at least one row, and compares
     * the UTF-8 bytes of the literal with rs.getBytes(1). Equal bytes give true; no row, different
     * bytes or an SQLException give false.
     */
    private static boolean getSupportsGetBytes (boolean psd) {
        String testString  = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        String testString2 = "select '"+testString+"' from delta_db_info";
        ResultSet rs = null;
        try {
            rs = psd ? MetaDAO.freeQueryR(testString2) : MetaDAO.freeQueryNSIR(testString2);
            if (rs.isBeforeFirst() && rs.next())
                return Arrays.compare(testString.getBytes(SysUtils.csUTF8), rs.getBytes(1)) == 0;
        } catch (SQLException e) {
            // The database type is looked up only for the log message and may borrow a connection
            // itself.
            log.error("getSupportsGetBytes: DB={}; {}", psd ? getDbType().getDbName() : getDbTypeNsi().getDbName(), e.getMessage());
        } finally {
            MetaDAO.Close(rs);
        }
        return false;
    }

    public static void setBuildDate(final Date buildDate) { Config.buildDate = buildDate; }

    public static Date getBuildDate() {
        return buildDate;
    }

    public static boolean isWindows() {
        return windows;
    }

    /**
     * Wraps one borrowed PSD connection. Apart from close, each method delegates to that
     * connection.
     */
    private static class ConnectionClosableImpl implements ConnectionClosable {
        private final Connection connection;

        private ConnectionClosableImpl(Connection connection) throws SQLException {
            this.connection = connection;
            // The field is assigned first, but a null connection still makes construction fail
            // with SQLException, so no wrapper around null escapes.
            if (connection == null)
                throw new SQLException("Connection is null");
        }

        @Override
        public void close() throws SQLException {
            try {
                // Uncommitted work is rolled back because the connection goes back into a shared
                // pool; the finally block returns it even if rollback or getAutoCommit throws.
                if (!connection.getAutoCommit())
                    connection.rollback();
            } finally {
                CloseConnection(connection);
            }
        }

        @Override
        public PreparedStatement prepareStatement(String query) throws SQLException {
            return connection.prepareStatement(query);
        }

        @Override
        public void setAutoCommit(boolean value) throws SQLException {
            connection.setAutoCommit(value);
        }

        @Override
        public void commit() throws SQLException {
            connection.commit();
        }

        @Override
        public void rollback() throws SQLException {
            connection.rollback();
        }

        @Override
        public Connection getConnection() {
            return connection;
        }
    }
}
