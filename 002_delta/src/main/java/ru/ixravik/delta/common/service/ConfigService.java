/*
 * Declares the plugin's settings and the values derived from them: plugin identity, auth mode,
 * working directories, profile and config file paths, URI builders, per-destination database
 * facts, app.deltako.* keys and startup environment check flags. Callers depend only on this
 * interface, and the two nested enums name subdirectories for the formslist and NSI path methods.
 */
package ru.ixravik.delta.common.service;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;

/**
 * Настройки плагина и производные от них каталоги, адреса и признаки.
 * Реализация - {@link ru.ixravik.delta.common.config.ConfigProperties} (бин "configService").
 */
public interface ConfigService {

    String getPluginId();

    String getPluginVersion();

    String getPluginDate();

    String getAuth();

    String getUserDir();

    boolean isWindows();

    // каталоги
    String getPathTemp();

    String getPathLog();

    String getPathFile();

    String getPathFormslist();

    /**
     * The enum argument picks a formslist subdirectory; the three-argument overload also takes a
     * file name inside it.
     */
    String getPathFormslist(FormslistDir dir);

    String getPathFormslist(FormslistDir dir, String filename);

    String getPathNsi();

    /**
     * Passing NsiDir.ROOT asks for the NSI directory itself, since that constant carries an empty
     * path.
     */
    String getPathNsi(NsiDir dir);

    String getPathDataLoad();

    String getPathDataUpload();

    String getDefaultPathFormslist();

    String getDefaultPathNsi();

    String getDefaultPathDataLoad();

    String getDefaultPathDataUpload();

    String getDefaultPathFile();

    // профиль и файл настроек
    Path getProfilePath();

    Path getProfilePath(String suffix);

    Path getConfigFilePath();

    String getBackupSuffix();

    boolean isPropsOverwrite();

    boolean isProfileCopied();

    // адреса
    URI makeShellUri(String path);

    URI makeLocalUri(String path, String protocol);

    URI makeLocalUri(String path, Map<String, String> queryPars, Map<String, String> pathPars);

    // БД
    DbType getDbType(DbDest db);

    boolean isOracle(DbDest db);

    String getSchemaName(DbDest db);

    // параметры приложения app.deltako.*
    String getAppDeltaKoConfigValue(String key);

    boolean getAppDeltaKoConfigValueAsBoolean(String key);

    // проверка окружения при запуске
    boolean isCheckEnable();

    boolean isCheckLocale();

    boolean isCheckRAM();

    boolean isCheckJRE();

    boolean isCheckNofile();

    boolean isCheckDB();

    /**
     * Подкаталоги каталога метаданных (formslist); toString() дает имя подкаталога.
     */
    enum FormslistDir {
        /**
         * toString returns this string, so concatenation yields the directory name rather than the
         * constant name: HELP_DELTA gives "help_delta", not "HELP_DELTA".
         */
        HELP("help"),
        HELP_DELTA("help_delta"),
        VERIFICATION("verification");

        private final String dir;

        FormslistDir(String dir) {
            this.dir = dir;
        }

        public String getDir() {
            return dir;
        }

        @Override
        public String toString() {
            return dir;
        }
    }

    /**
     * Подкаталоги каталога НСИ; ROOT - сам каталог НСИ.
     */
    enum NsiDir {
        /**
         * NsiDir does not override toString, so INPUT prints as "INPUT". Use getPath to get the
         * directory name "input".
         */
        ROOT(""),
        INPUT("input"),
        ARCHIVE("archive"),
        MISTAKE("mistake");

        private final String path;

        NsiDir(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
