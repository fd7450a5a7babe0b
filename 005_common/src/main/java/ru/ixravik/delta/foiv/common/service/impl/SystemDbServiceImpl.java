/*
 * Records which database the application runs against and removes the changelog rows of one
 * author, dropping a schema where the database type allows it. On startup, init opens one
 * connection from the main JdbcTemplate data source to read the driver type, current schema and
 * version, and one from the Liquibase data source to read its schema. These values are held in
 * fields for the getters and for cleanDb. cleanDb relies on init having set dbType and the
 * Liquibase schema.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.enums.DbType;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SystemDbService;
import ru.ixravik.delta.foiv.common.utility.DbUtil;

@Service
public class SystemDbServiceImpl implements SystemDbService {
    private static final Logger log = LoggerFactory.getLogger(SystemDbServiceImpl.class);
    /**
     * The schema name is quoted with the statement's enquoteIdentifier before it is put in, and
     * cascade also removes the objects inside the schema.
     */
    static final String DROP_STM =
            "drop schema %s cascade";
    /**
     * The Liquibase schema is put in by String.format and the author is bound as the single JDBC
     * parameter.
     */
    static final String DELETE_STM =
            "delete from %s.databasechangelog where author=?";

    /**
     * Used only inside init and set to null once the Liquibase schema has been read.
     */
    private DataSource lbDataSource;
    private final JdbcTemplate jdbcTemplate;
    private final ConfigService configService;
    private DbType dbType;
    private String dbSchema;
    private String dbVersion;
    private String dbLbSchema;

    public SystemDbServiceImpl(@Qualifier("liquibaseDataSource") DataSource lbDataSource,
                               @Qualifier("jdbcTemplate") JdbcTemplate jdbcTemplate,
                               ConfigService configService) {
        this.lbDataSource = lbDataSource;
        this.jdbcTemplate = jdbcTemplate;
        this.configService = configService;
    }

    @PostConstruct
    public void init() {
        //в режиме abort инициализация не выполняется
        if (configService.isAbort()) {
            return;
        }
        // In abort mode none of the four fields are set, so all getters return null.
        try (Connection conn = Objects.requireNonNull(jdbcTemplate.getDataSource()).getConnection()) {
            // The driver is looked up from the connection URL, and its class name is what DbUtil
            // maps to a DbType.
            String driver = DriverManager.getDriver(conn.getMetaData().getURL()).getClass().getName();
            dbType = DbUtil.getDbType(driver);
            dbSchema = conn.getSchema();
            // Builds "major.minor", so a server reporting 14 and 2 gives "14.2"; on SQLException
            // all three values become the text of DbType.UNKNOWN.
            dbVersion = conn.getMetaData().getDatabaseMajorVersion() + "." + conn.getMetaData().getDatabaseMinorVersion();
        } catch (SQLException throwables) {
            log.error("DB fail Connection: {}", throwables.getMessage());
            dbType = DbType.UNKNOWN;
            dbSchema = DbType.UNKNOWN.toString();
            dbVersion = DbType.UNKNOWN.toString();
        }
        // If this connection fails, dbLbSchema stays null and only the error is logged.
        try (Connection conn = lbDataSource.getConnection()) {
            dbLbSchema = conn.getSchema();
        } catch (SQLException throwables) {
            log.error("LB Conn: {}", throwables.getMessage());
        }
        //освобождение памяти
        lbDataSource = null;
    }

    @Override
    public String getLbSchema() {
        return dbLbSchema;
    }

    @Override
    public String getDbSchema() {
        return dbSchema;
    }

    @Override
    public String getDbVersion() {
        return dbVersion;
    }

    @Override
    public Result cleanDb(String schema, String logAuthor) {
        log.info("Clean DB: {}/{}", logAuthor, schema);
        try {
            // The changelog rows are deleted first; if this fails, the method returns result code
            // 1 and the schema is not dropped.
            jdbcTemplate.update(String.format(DELETE_STM, getLbSchema()), logAuthor);
            log.info("LB log deleted");
        } catch (Exception e) {
            log.error("Delete LB log error: {}", e.getMessage());
            return new Result(1, e.getMessage());
        }
        // Only database types whose isDropSchema is true drop the schema; for other types only the
        // changelog rows are removed.
        if (dbType.isDropSchema()) {
            try {
                jdbcTemplate.execute((StatementCallback<Boolean>) stmt ->
                        stmt.execute(String.format(DROP_STM, stmt.enquoteIdentifier(schema, false))));
                log.info("Schema dropped");
            } catch (Exception e) {
                log.error("Drop schema error: {}", e.getMessage());
                return new Result(1, e.getMessage());
            }
        }
        // Code 0 means every step for this database type succeeded, and code 1 carries the
        // exception message of the failing step.
        return new Result(0, "Clean success");
    }
}
