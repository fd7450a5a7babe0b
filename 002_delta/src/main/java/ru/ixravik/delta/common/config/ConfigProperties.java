/*
 * Configuration bean, registered under the name "configService", that takes application properties
 * through @Value injection and answers ConfigService queries from them. Paths are built on each
 * call by joining an injected root or user.dir with fixed folder names, so nothing is cached. URIs
 * for the local server and for the shell both pass through the private makeUri, which starts from
 * makeUrl or shellUrl. Database questions route a DbDest through getDriver to its injected driver
 * class name before DbUtil is asked. After injection, init creates the temp and profile folders so
 * later writers find them.
 */
package ru.ixravik.delta.common.config;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.enums.PsdDir;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.common.utulity.DbUtil;

@Configuration("configService")
public class ConfigProperties implements ConfigService {

    /**
     * Local URLs always start as plain http on this host; makeLocalUri can swap the scheme
     * afterwards.
     */
    private static final String BASE_URL = "http://localhost:";

    private static final String DEF_PORT = "7070";

    @Value("${shell.url}")
    private String shellUrl;

    @Value("${plugin.name}")
    private String pluginName;

    @Value("${plugin.version}")
    private String pluginVersion;

    @Value("${plugin.date}")
    private String pluginDate;

    @Value("${plugin.id}")
    private String pluginId;

    @Value("${server.port}")
    private String serverPort;

    @Value("${path.formslist}")
    private String pathFormslist;

    @Value("${path.nsi}")
    private String pathNsi;

    @Value("${path.logdir}")
    private String pathLog;

    @Value("${path.dataload}")
    private String pathDataLoad;

    @Value("${path.dataupload}")
    private String pathDataUpload;

    @Value("${path.file}")
    private String pathFile;

    @Value("${app.datasource.psd.driverClassName}")
    private String psdDriver;

    @Value("${app.datasource.nsi.driverClassName}")
    private String nsiDriver;

    /**
     * With the property absent, the SpEL default makes auth null instead of failing startup on an
     * unresolved placeholder.
     */
    @Value("${delta.security.authentication:#{null}}")
    private String auth;   

    private static final String APP_PROP_PREFIX = "app.deltako.";

    private static final String CONFIG_FILE = "application.properties";

    private static final String PROFILE_FILE = "profile-ko.xml";

    private static final String BACKUP_SUFFIX = ".backup";

    @Autowired
    private Environment environment;

    @Value("${user.dir}")
    private String userDir;

    /**
     * The flags below fall back to their defaults when their properties are absent; among them
     * only the overwrite flag defaults to false.
     */
    @Value("${delta.props.overwrite:false}")
    private boolean propsOverwrite;

    @Value("${delta.profile.copied:true}")
    private boolean profileCopied;

    @Value("${delta.check.enable:true}")
    private boolean checkEnable;

    @Value("${delta.check.locale:true}")
    private boolean checkLocale;

    @Value("${delta.check.ram:true}")
    private boolean checkRam;

    @Value("${delta.check.jre:true}")
    private boolean checkJre;

    @Value("${delta.check.nofile:true}")
    private boolean checkNofile;

    @Value("${delta.check.db:true}")
    private boolean checkDb;

    /**
     * The temp and profile folders are written to directly by callers, so they are created at start.
     */
    @PostConstruct
    void init() {
        // mkdirs also creates missing parents and returns false without error when the folder
        // already exists.
        new File(getPathTemp()).mkdirs();
        // The profile folder is taken as the parent of the profile file path, that is
        // user.dir/profile.
        getProfilePath().getParent().toFile().mkdirs();
    }

    public String makeUrl(String path) {
        return BASE_URL + (serverPort.isEmpty() ? DEF_PORT : serverPort ) + (path.isEmpty() ? "" : path);
    }

    /**
     * Maps a destination to its injected driver class name; any other DbDest value gives null,
     * which getDbType and isOracle pass straight on to DbUtil.
     */
    public String getDriver(DbDest db) {
        switch (db) {
            case NSI:
                return this.nsiDriver;
            case PSD:
                return this.psdDriver;
            default:
                return null;
        }
    }

    public String getShellUrl() {
        return this.shellUrl;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public String getPluginDate() {
        return this.pluginDate;
    }

    public String getPluginId() {
        return this.pluginId;
    }

    public String getServerPort() {
        return this.serverPort;
    }

    public String getPathFormslist() {
        return this.pathFormslist;
    }

    public String getPathNsi() {
        return this.pathNsi;
    }

    public String getPathLog() {
        return this.pathLog;
    }

    public String getPathDataLoad() {
        return this.pathDataLoad;
    }

    public String getPathDataUpload() {
        return this.pathDataUpload;
    }

    public String getPathFile() {
        return this.pathFile;
    }

    public String getPsdDriver() {
        return this.psdDriver;
    }

    public String getNsiDriver() {
        return this.nsiDriver;
    }

    public String getAuth() {
        return this.auth;
    }

    @Override
    public String getUserDir() {
        return this.userDir;
    }

    @Override
    public boolean isWindows() {
        // Any os.name containing "windows" in any letter case counts; a missing property gives ""
        // and so false.
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    @Override
    public String getPathTemp() {
        return Path.of(this.userDir, PsdDir.TEMP.getDir()).toString();
    }

    @Override
    public String getPathFormslist(FormslistDir dir) {
        // The formslist root comes from path.formslist, not user.dir; only the sub-folder name
        // comes from the FormslistDir.
        return Path.of(this.pathFormslist, dir.getDir()).toString();
    }

    @Override
    public String getPathFormslist(FormslistDir dir, String filename) {
        return Path.of(getPathFormslist(dir), filename).toString();
    }

    /**
     * ROOT gives the NSI folder itself.
     */
    @Override
    public String getPathNsi(NsiDir dir) {
        return dir == NsiDir.ROOT ? this.pathNsi : Path.of(this.pathNsi, dir.getPath()).toString();
    }

    /**
     * Default folders under user.dir carry the default names of the profile's PathPar.
     */
    @Override
    public String getDefaultPathFormslist() {
        return Path.of(this.userDir, "formslist").toString();
    }

    @Override
    public String getDefaultPathNsi() {
        return Path.of(this.userDir, "nsi").toString();
    }

    @Override
    public String getDefaultPathDataLoad() {
        return Path.of(this.userDir, "load").toString();
    }

    @Override
    public String getDefaultPathDataUpload() {
        return Path.of(this.userDir, "upload").toString();
    }

    @Override
    public String getDefaultPathFile() {
        return Path.of(this.userDir, "files").toString();
    }

    @Override
    public Path getProfilePath() {
        // An empty suffix gives the profile file itself.
        return getProfilePath("");
    }

    /**
     * The suffix is appended to the file name, e.g. ".backup" gives "profile-ko.xml.backup".
     */
    @Override
    public Path getProfilePath(String suffix) {
        // toAbsolutePath resolves a relative user.dir against the process working directory.
        return Path.of(this.userDir, PsdDir.PROFILE.getDir(), PROFILE_FILE + suffix).toAbsolutePath();
    }

    @Override
    public Path getConfigFilePath() {
        // Unlike the profile path, this path is returned as given and not made absolute.
        return Path.of(this.userDir, CONFIG_FILE);
    }

    @Override
    public String getBackupSuffix() {
        return BACKUP_SUFFIX;
    }

    @Override
    public boolean isPropsOverwrite() {
        return this.propsOverwrite;
    }

    @Override
    public boolean isProfileCopied() {
        return this.profileCopied;
    }

    @Override
    public URI makeShellUri(String path) {
        // A null path is treated as empty, so the shell URL is used alone; no scheme change or
        // parameters are applied.
        return makeUri(null, this.shellUrl + (path == null ? "" : path), null, null);
    }

    @Override
    public URI makeLocalUri(String path, String protocol) {
        return makeUri(protocol, makeUrl(path), null, null);
    }

    @Override
    public URI makeLocalUri(String path, Map<String, String> queryPars, Map<String, String> pathPars) {
        return makeUri(null, makeUrl(path), queryPars, pathPars);
    }

    private URI makeUri(String protocol, String url, Map<String, String> queryPars, Map<String, String> pathPars) {
        // A query string in the url is kept; a given protocol replaces the scheme.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        // A null or blank protocol keeps the http scheme that makeUrl produced.
        if (protocol != null && !protocol.isBlank()) {
            builder.scheme(protocol);
        }
        if (queryPars != null) {
            // Each map entry adds one query parameter with its value as given.
            queryPars.forEach(builder::queryParam);
        }
        // Path parameters fill "{name}" placeholders.
        if (pathPars != null && !pathPars.isEmpty()) {
            // This branch returns without the explicit UTF-8 encode step used below.
            return builder.buildAndExpand(pathPars).toUri();
        }
        // Without path parameters the components are percent-encoded as UTF-8 before conversion,
        // so spaces or non-ASCII query values become escapes.
        return builder.build().encode(StandardCharsets.UTF_8).toUri();
    }

    @Override
    public DbType getDbType(DbDest db) {
        // The answer depends only on the driver class name property of that destination.
        return DbUtil.getDbType(getDriver(db));
    }

    @Override
    public boolean isOracle(DbDest db) {
        return DbUtil.isOracle(getDriver(db));
    }

    @Override
    public String getSchemaName(DbDest db) {
        // Schema naming needs both the destination and the DbType detected from its driver.
        return DbUtil.getSchemaName(db, getDbType(db));
    }

    /**
     * Keys are relative to "app.deltako.", e.g. "async.daemon" reads "app.deltako.async.daemon".
     * An unset key gives null.
     */
    @Override
    public String getAppDeltaKoConfigValue(String key) {
        return this.environment.getProperty(APP_PROP_PREFIX + key);
    }

    @Override
    public boolean getAppDeltaKoConfigValueAsBoolean(String key) {
        // Only a value equal to "true" ignoring case gives true; unset keys and values such as
        // "yes" or "1" give false.
        return Boolean.parseBoolean(getAppDeltaKoConfigValue(key));
    }

    @Override
    public boolean isCheckEnable() {
        return this.checkEnable;
    }

    @Override
    public boolean isCheckLocale() {
        return this.checkLocale;
    }

    @Override
    public boolean isCheckRAM() {
        return this.checkRam;
    }

    @Override
    public boolean isCheckJRE() {
        return this.checkJre;
    }

    @Override
    public boolean isCheckNofile() {
        return this.checkNofile;
    }

    @Override
    public boolean isCheckDB() {
        return this.checkDb;
    }
    
    @Override
    public String toString() {
        // Lists the injected string values through their getters; userDir and the boolean flags
        // are left out.
        return "ConfigProperties(shellUrl=" + this.getShellUrl() + ", pluginName=" + this.getPluginName() + ", pluginVersion=" + this.getPluginVersion() + ", pluginDate=" + this.getPluginDate() + ", pluginId=" + this.getPluginId() + ", serverPort=" + this.getServerPort() + ", pathFormslist=" + this.getPathFormslist() + ", pathNsi=" + this.getPathNsi() + ", pathLog=" + this.getPathLog() + ", pathDataLoad=" + this.getPathDataLoad() + ", pathDataUpload=" + this.getPathDataUpload() + ", pathFile=" + this.getPathFile() + ", psdDriver=" + this.getPsdDriver() + ", nsiDriver=" + this.getNsiDriver() + ", auth=" + this.getAuth()+ ")";
    }
    
}
