/*
 * Declares the application's configuration surface: abort state, profile and directory paths,
 * shell and local URIs, plugin identity, OS and authentication mode, thread and ticket-interval
 * limits, prefixed property access and property-file rewriting, database details and feature
 * flags. ConfigServiceImpl implements it from Spring properties and clamps the numeric values each
 * time they are read.
 */
package ru.ixravik.delta.foiv.common.service;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import ru.ixravik.delta.foiv.common.enums.DbType;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.utility.exception.PropException;

public interface ConfigService {

    boolean isAbort();

    String getBackupSuffix();

    Path getProfilePath(String suffix);

    Path getProfilePath();

    Path getMultiProfilePath(String suffix);

    /**
     * True selects the reserve copy of the multi-profile file rather than the primary one.
     */
    Path getMultiProfilePath(boolean reserve);

    URI makeShellUri(String path, Map<String, String> queryPars, Map<String, String> pathPars);

    URI makeShellUri(String path, Map<String, String> queryPars);

    URI makeShellUri(String path);

    URI makeShellUri(String path, String protocol);

    URI makeLocalUri(String path, String protocol);

    String getUserDir();

    Path getPathDir(FoivDir dir);

    Path getPathDir(FoivDir dir, String... paths);

    Path getPathFile(FoivDir dir, String filename);

    String getPluginName();

    String getPluginId();
    String getPluginVersion();
    String getPluginDate();

    boolean isOsWindows();

    boolean isOsLinux();

    String getAuth();

    boolean isModeSingle();

    boolean isModeMulti();

    boolean isModeLdap();

    String getMode();

    int getProcessingPoolSize();

    int getProcessingAwaitTime();

    int getProcessMaxLimit();

    int getProcessMax();

    int getProcessInOutDef();
    int getProcessInDef();
    int getProcessOutDef();
    int getProcessAllDef();
    boolean isProcessAutoStart();

    int getTicketInterval();
    /**
     * The implementation recognises the ids DIR_IN and DIR_OUT, and any other id gets the general
     * interval.
     */
    int getTicketInterval(String itvDirId);

    String getDeltaFoivConfigStringValue(String configKey, String defValue);
    int getDeltaFoivConfigIntValue(String configKey, int defValue);
    boolean getDeltaFoivConfigBooleanValue(String configKey);
    void updatePropFile(Properties props, boolean backup, String suffix) throws PropException;

    DbType getDbType();
    String getDbUrl();
    String getDbUsername();
    boolean isH2();
    boolean isPostgres();
    boolean isMssql();
    boolean isOracle();
    String getSchemaName();

    String getDeltaToken();

    boolean isLkDirEnable();
    boolean isLkMailEnable();


    /**
     * Covers the two systems that isOsWindows and isOsLinux detect.
     */
    enum Os {
        WINDOWS,
        LINUX
    }

    /**
     * The names match the strings getMode returns, apart from its UNKNOWN fallback, which has no
     * constant here.
     */
    enum Mode {
        SINGLE,
        MULTI,
        LDAP
    }

}
