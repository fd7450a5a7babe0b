/*
 * Static holder for shared services, the Spring context and two data sources, all assigned from
 * outside. The connection getters turn an SQLException into a logged message and a null return, so
 * callers must handle a null connection.
 */
package ru.ixravik.delta.core.services;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.metadata.service.MetaInfoService;

public class ConfigX {
    private static final Logger log = LoggerFactory.getLogger(ConfigX.class);

    /**
     * Defaults to true.
     */
    public static boolean runJVM = true;
    public static ConfigService configService;
    public static NotificationServiceEx notificationService;
    public static MetaInfoService metaInfoService;
    public static DataSource dataSourcePsd, dataSourceNsi;

    public static ApplicationContext applicationContext;

    /**
     * Returns a connection from dataSourcePsd, or null after logging when the pool throws
     * SQLException.
     */
    public static Connection getConnection() {
        try {
            return dataSourcePsd.getConnection();
        } catch (SQLException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Same as getConnection, but uses dataSourceNsi.
     */
    public static Connection getConnectionNsi() {
        try {
            return dataSourceNsi.getConnection();
        } catch (SQLException e) {
            log.error(e.getMessage());
            return null;
        }
    }
}
