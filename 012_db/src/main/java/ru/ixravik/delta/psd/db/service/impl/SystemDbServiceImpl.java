/*
 * Gathers and serves connection details for the NSI and PSD databases and can wipe both. At
 * startup, init reads one connection from each JdbcTemplate to get the database type, taken from
 * the JDBC driver class, the current schema and the major.minor version. From each Liquibase data
 * source it reads only the schema, then drops those data source references. The getters return the
 * cached values by DbDest. cleanDb combines the cached Liquibase schemas and database types with
 * the schema names it is given, works on NSI and then PSD, and stops at the first failure.
 */
package ru.ixravik.delta.psd.db.service.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.model.Result;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.common.utulity.DbUtil;
import ru.ixravik.delta.psd.db.service.SystemDbService;

@Service
public class SystemDbServiceImpl implements SystemDbService {

    private static final Logger log = LoggerFactory.getLogger(SystemDbServiceImpl.class);

    /**
     * In both statements, %s is filled by String.format with a schema name; only the changelog
     * author is a bound parameter.
     */
    static final String DROP_STM = "drop schema %s cascade";
    static final String DELETE_STM = "delete from %s.databasechangelog where author=?";

    // во избежании оставления данных
    private DataSource nsiLbDataSource;
    /**
     * Read once in init, after which both fields are null.
     */
    private DataSource psdLbDataSource;

    // Ресурсы для получения информации
    private final JdbcTemplate nsiJdbcTemplate;
    private final JdbcTemplate psdJdbcTemplate;
    /**
     * Filled once by init; if a connection fails, that database's type, schema and version hold
     * UNKNOWN, while a failed Liquibase schema stays null.
     */
    private DbType nsiDbType;
    private String nsiSchema;
    private String nsiVersion;
    private String nsiLbSchema;
    private DbType psdDbType;
    private String psdSchema;
    private String psdVersion;
    private String psdLbSchema;

    public SystemDbServiceImpl(
             @Qualifier("nsiLiquibaseDataSource") DataSource nsiLbDataSource,
             @Qualifier("psdLiquibaseDataSource") DataSource psdLbDataSource,
             @Qualifier("nsiJdbcTemplate") JdbcTemplate nsiJdbcTemplate,
             @Qualifier("psdJdbcTemplate")JdbcTemplate psdJdbcTemplate
    ){
        this.nsiLbDataSource = nsiLbDataSource;
        this.psdLbDataSource = psdLbDataSource;
        this.nsiJdbcTemplate = nsiJdbcTemplate;
        this.psdJdbcTemplate = psdJdbcTemplate;
    }


    @PostConstruct
    public void init(){
        // получение инфо. в try-with-resources гарантирует освобождени Connection по окончанию блока
        // (что насколько я понимаю Connection возвращает в пул)
        try (Connection conn = nsiJdbcTemplate.getDataSource().getConnection()){
            // DriverManager returns the registered driver that accepts this URL, and DbUtil maps
            // that driver's class name to a DbType.
            String driver =  DriverManager.getDriver(conn.getMetaData().getURL()).getClass().getName();
            nsiDbType = DbUtil.getDbType(driver);
            nsiSchema = conn.getSchema();
            // The version is formed as major.minor, so 14 and 2 give 14.2.
            nsiVersion = conn.getMetaData().getDatabaseMajorVersion() +"."+ conn.getMetaData().getDatabaseMinorVersion();
        } catch (SQLException throwables) {
            log.error("NSI fail Connection: {}", throwables.getMessage());
            // These fallbacks let startup continue without this database; cleanDb then asks
            // UNKNOWN whether dropping is allowed.
            nsiDbType = DbType.UNKNOWN;
            nsiSchema = DbType.UNKNOWN.toString();
            nsiVersion = DbType.UNKNOWN.toString();
        }
        try (Connection conn = psdJdbcTemplate.getDataSource().getConnection()){
            String driver =  DriverManager.getDriver(conn.getMetaData().getURL()).getClass().getName();
            psdDbType = DbUtil.getDbType(driver);
            psdSchema = conn.getSchema();
            psdVersion = conn.getMetaData().getDatabaseMajorVersion() +"."+ conn.getMetaData().getDatabaseMinorVersion();
        } catch (SQLException throwables) {
            log.error("PSD fail Connection: {}", throwables.getMessage());
            psdDbType = DbType.UNKNOWN;
            psdSchema = DbType.UNKNOWN.toString();
            psdVersion = DbType.UNKNOWN.toString();
        }
        try (Connection conn = nsiLbDataSource.getConnection()){
            nsiLbSchema = conn.getSchema();
        } catch (SQLException throwables) {
            log.error("LB NSI: {}", throwables.getMessage());
        }
        try (Connection conn = psdLbDataSource.getConnection()){
            psdLbSchema = conn.getSchema();
        } catch (SQLException throwables) {
            log.error("LB PSD: {}", throwables.getMessage());
        }
        // Liquibase data sources are only needed during initialization
        nsiLbDataSource=null;
        psdLbDataSource=null;
    }

    @Override
    public String getLbSchema(DbDest db){
        // Any DbDest other than NSI or PSD yields null, and the two getters below behave the same
        // way.
        switch (db) {
            case NSI : return nsiLbSchema;
            case PSD : return psdLbSchema;
            default: return null;
        }
    }

    @Override
    public String getSchema(DbDest db) {
        switch (db) {
            case NSI : return nsiSchema;
            case PSD : return psdSchema;
            default: return null;
        }
    }

    @Override
    public String getDbVersion(DbDest db) {
        switch (db) {
            case NSI : return nsiVersion;
            case PSD : return psdVersion;
            default: return null;
        }
    }

    @Override
    public String getMetadataFiles() {
        List<String> verList = psdJdbcTemplate.queryForList(
                "select file_name from delta_metadata_modify order by id desc", String.class);
        // Rows come newest first by id. Above ten, the eleventh entry is replaced with ... and
        // only the first eleven are joined, so 15 files give ten names then .... Ten or fewer are
        // all joined, and none gives an empty string.
        if (verList.size() > 10) {
            verList.set(10, "...");
            return String.join(", ", verList.subList(0, 11));
        }
        return String.join(", ",verList);
    }

    @Override
    public Result cleanDb(String nsiSchema, String psdSchema, String logAuthor) {
        // The nsiSchema and psdSchema arguments shadow the cached fields: the drops use the
        // arguments, while the changelog deletes use the Liquibase schemas cached by init.
        log.info( "Clean DB: {}/{}/{}", logAuthor, nsiSchema, psdSchema);
        // Delete NSI LiquiBase log
        try {
            // Steps run in order: NSI log, NSI schema, PSD log, PSD schema. The first failure
            // returns code 1 with its message, later steps are skipped, and earlier steps stay
            // done.
            nsiJdbcTemplate.update(String.format(DELETE_STM, getLbSchema(DbDest.NSI)), logAuthor);
            log.info("NSI LB log deleted");
        } catch (Exception e) {
            log.error("Delete NSI LB error: {}", e.getMessage());
            return new Result(1, e.getMessage());
        }
        // Drop NSI schema if permitted
        if (nsiDbType.isDropSchema()) {
            try {
                // The schema name is resolved and quoted through metadata before being formatted
                // into the DDL, so a name missing from the database fails here as Schema not
                // found.
                nsiJdbcTemplate.execute(String.format(DROP_STM, schemaIdentifier(nsiJdbcTemplate, nsiSchema)));
                log.info("Schema NSI dropped");
            } catch (Exception e) {
                log.error("Drop NSI schema error: {}", e.getMessage());
                return new Result(1, e.getMessage());
            }
        }
        // Delete PSD LiquiBase log
        try {
            psdJdbcTemplate.update(String.format(DELETE_STM, getLbSchema(DbDest.PSD)), logAuthor);
            log.info("PSD LB log deleted");
        } catch (Exception e) {
            log.error("Delete PSD LB error: {}", e.getMessage());
            return new Result(1, e.getMessage());
        }
        // Drop PSD schema if permitted
        if (psdDbType.isDropSchema()) {
            try {
                psdJdbcTemplate.execute(String.format(DROP_STM, schemaIdentifier(psdJdbcTemplate, psdSchema)));
                log.info("Schema PSD dropped");
            } catch (Exception e) {
                log.error("Drop PSD schema error: {}", e.getMessage());
                return new Result(1, e.getMessage());
            }
        }

        return new Result(0, "Clean success");
    }

    /**
     * Opens its own connection, closed on exit, and scans the metadata schemas. An exact match
     * wins and ends the scan; otherwise the first case-insensitive match is kept. For app, a list
     * of APP then app yields app, and a list of only APP yields APP.
     */
    private String schemaIdentifier(JdbcTemplate template, String schema) throws SQLException {
        try (Connection conn = template.getDataSource().getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            String found = null;
            try (ResultSet rs = meta.getSchemas()) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_SCHEM");
                    if (name != null && name.equals(schema)) {
                        found = name;
                        break;
                    }
                    if (found == null && name != null && name.equalsIgnoreCase(schema)) {
                        found = name;
                    }
                }
            }
            if (found == null) {
                throw new SQLException("Schema not found: " + schema);
            }
            // A blank quote string means the driver does not support quoting, so the name is
            // returned bare. Otherwise embedded quotes are doubled, so with a double quote the
            // name a"b becomes "a""b".
            String quote = meta.getIdentifierQuoteString();
            if (quote == null || quote.trim().isEmpty()) {
                return found;
            }
            quote = quote.trim();
            return quote + found.replace(quote, quote + quote) + quote;
        }
    }

}
