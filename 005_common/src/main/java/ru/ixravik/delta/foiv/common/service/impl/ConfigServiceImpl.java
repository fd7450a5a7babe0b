/*
 * Spring-managed configuration source that binds application properties through @Value, most with
 * defaults, and derives the other values from them. File paths are built under user.dir, shell
 * URIs from shell.url and local URIs from localhost plus server.port, and all URIs pass through
 * one private makeUri. Thread, pool and interval numbers are stored raw and clamped by limitInt on
 * every read. The auth mode is parsed from delta.security.authentication, and database facts come
 * from DbUtil applied to the driver name. updatePropFile rewrites delta-foiv.properties in the
 * working directory.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.foiv.common.enums.DbType;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.exception.FileIOException;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.common.utility.DbUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.PropUtil;
import ru.ixravik.delta.foiv.common.utility.exception.PropException;

@Service
public class ConfigServiceImpl implements ConfigService {
    private static final Logger log = LoggerFactory.getLogger(ConfigServiceImpl.class);
    /**
     * Base for makeLocalUri: the port and path are appended to it, and a given protocol later
     * replaces the http scheme.
     */
    private static final String BASE_URL = "http://localhost:";
    /**
     * Prepended to every key in the getDeltaFoivConfig*Value methods, so key "x" reads the
     * property "delta.foiv.x".
     */
    private static final String APP_PROP_PREFIX = "delta.foiv.";
    /**
     * With reserve set and the default name, the multi-profile file becomes
     * delta-foiv-mprofile.xml.reserve.
     */
    private static final String MP_RESERVE_SUFFIX = ".reserve";
    private static final String BACKUP_SUFFIX = ".backup";

    private final Environment environment;

    /**
     * Defaults to null when unset; isAbort treats both null and an empty string as no abort.
     */
    @Value("${delta.foiv.abort.msg:#{null}}")
    String abortMsg;

    /**
     * Root of every path that getPathDir builds; init also copies it into Storage.
     */
    @Value("${user.dir}")
    String userDir;

    /**
     * Has no default, so context startup fails when shell.url is missing; getShellUrl appends
     * paths to it verbatim.
     */
    @Value("${shell.url}")
    private String shellUrl;

    @Value("${server.port:8888}")
    private String serverPort;

    @Value("${plugin.name}")
    private String pluginName;
    @Value("${plugin.version}")
    private String pluginVersion;
    @Value("${plugin.date}")
    private String pluginDate;

    @Value("${plugin.id}")
    private String pluginId;

    /**
     * Raw mode string: null, empty or singleuser means single, multiuser means multi, oauth2 means
     * LDAP, and anything else gives UNKNOWN.
     */
    @Value("${delta.security.authentication:#{null}}")
    private String auth;

    /**
     * When this is unset, profiles live in the PROFILE directory under user.dir.
     */
    @Value("${foiv.profile.dir:#{null}}")
    private String profileDir;

    @Value("${foiv.datasource.driver}")
    private String driver;
    @Value("${foiv.datasource.url}")
    private String url;
    @Value("${foiv.datasource.username}")
    private String username;

    @Value("${delta.token:#{null}}")
    private String deltaToken;

    @Value("${foiv.profile.name:delta-foiv-profile.xml}")
    private String profileFilename;

    @Value("${foiv.mprofile.name:delta-foiv-mprofile.xml}")
    private String multiProfileFilename;

    /**
     * Thread counts are kept as configured; each getter clamps them, with processMax itself capped
     * at getProcessMaxLimit.
     */
    @Value("${foiv.process.max.threads:50}")
    private int processMax;
    @Value("${foiv.process.threads:8}")
    private int processInOutDef;
    @Value("${foiv.process.in.threads:0}")
    private int processInDef;
    @Value("${foiv.process.out.threads:2}")
    private int processOutDef;
    @Value("${foiv.process.auto.start:false}")
    private boolean processAutoStart;
    @Value("${processing.pool.size:10}")
    private int procPoolSize;
    @Value("${processing.await.time:10}")
    private int procAwaitTime;

    /**
     * The default 900 already lies inside the clamp range of 600 to 10800 that getTicketInterval
     * applies.
     */
    @Value("${foiv.ticket.processing.interval:900}")
    private int ticketInterval;
    final static int TICKET_MIN_INTERVAL = 10*60;
    final static int TICKET_MAX_INTERVAL = 3*60*60;

    /**
     * Zero, the default, makes the DIR_IN interval fall back to getTicketInterval.
     */
    @Value("${foiv.ticket.in.processing.interval:0}")
    private int ticketInInterval;
    final static int TICKET_IN_MIN_INTERVAL = 10*60;
    final static int TICKET_IN_MAX_INTERVAL = 3*60*60;

    /**
     * Clamped to 60..1800 for DIR_OUT, a lower and narrower range than the general interval.
     */
    @Value("${foiv.ticket.out.processing.interval:60}")
    private int ticketOutInterval;
    final static int TICKET_OUT_MIN_INTERVAL = 60;
    final static int TICKET_OUT_MAX_INTERVAL = 30*60;

    @Value("${foiv.lk.receive.dir.enable:false}")
    private boolean lkDirEnable;
    @Value("${foiv.lk.receive.mail.enable:false}")
    private boolean lkMailEnable;

    ConfigServiceImpl(Environment environment) {
        this.environment = environment;
    }

    /**
     * Runs after field injection, so userDir is already populated when it is published to Storage.
     */
    @PostConstruct
    void init() throws Exception {
        Storage.setItem(StorageItem.ENV_USERDIR, userDir);
    }

    @Override
    public boolean isAbort() {
        return this.abortMsg != null && !this.abortMsg.isEmpty();
    }

    @Override
    public String getBackupSuffix() {
        return BACKUP_SUFFIX;
    }

    @Override
    public Path getProfilePath(String suffix) {
        // The filename plus suffix is resolved against the profile directory and made absolute, so
        // a relative foiv.profile.dir is anchored at the process working directory.
        return this.getProfileDir().resolve(this.getProfileFilename() + suffix).toAbsolutePath();
    }

    @Override
    public Path getProfilePath() {
        return this.getProfilePath("");
    }

    @Override
    public Path getMultiProfilePath(String suffix) {
        return this.getProfileDir().resolve(this.getMultiProfileFilename() + suffix).toAbsolutePath();
    }

    @Override
    public Path getMultiProfilePath(boolean reserve) {
        return this.getMultiProfilePath(reserve ? MP_RESERVE_SUFFIX : "");
    }

    @Override
    public URI makeShellUri(String path, Map<String, String> queryPars, Map<String, String> pathPars) {
        // A null protocol keeps the scheme of shell.url; both maps are optional and may be null.
        return this.makeUri(null, this.getShellUrl(path), queryPars, pathPars);
    }

    @Override
    public URI makeShellUri(String path, Map<String, String> queryPars) {
        return this.makeShellUri(path, queryPars, null);
    }

    @Override
    public URI makeShellUri(String path) {
        return this.makeShellUri(path, null, null);
    }

    @Override
    public URI makeShellUri(String path, String protocol) {
        // Only the scheme is overridden; for example, protocol ws turns an http shell URL into ws
        // with the same host and path.
        return this.makeUri(protocol, this.getShellUrl(path), null, null);
    }

    @Override
    public URI makeLocalUri(String path, String protocol) {
        // Example: port 8888, path /api and protocol ws yield a ws URI to localhost on port 8888
        // with path /api.
        return this.makeUri(protocol, BASE_URL + this.serverPort + path, null, null);
    }

    private Path getProfileDir() {
        if (this.profileDir == null) {
            return this.getPathDir(FoivDir.PROFILE);
        }
        return Path.of(this.profileDir);
    }

    private String getProfileFilename() {
        return this.profileFilename;
    }

    private String getMultiProfileFilename() {
        return this.multiProfileFilename;
    }

    private String getShellUrl(String path) {
        // A null or blank path leaves shell.url unchanged instead of appending the text "null".
        return this.shellUrl + (path != null && !path.isBlank() ? path : "");
    }

    private URI makeUri(String protocol, String url, Map<String, String> queryPars, Map<String, String> pathPars) {
        // fromHttpUrl expects an http or https URL and throws IllegalArgumentException when it
        // cannot parse one, so the scheme swap has to come after parsing.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        if (protocol != null && !protocol.isBlank()) {
            builder.scheme(protocol);
        }
        if (queryPars != null) {
            // Each map entry becomes one query parameter, in the map's iteration order.
            queryPars.forEach((name, value) -> builder.queryParam(name, value));
        }
        // A non-empty pathPars fills {name} templates through buildAndExpand and skips the
        // explicit UTF-8 encode call used below; an empty map is handled like null.
        if (pathPars != null && !pathPars.isEmpty()) {
            return builder.buildAndExpand(pathPars).toUri();
        }
        return builder.build().encode(StandardCharsets.UTF_8).toUri();
    }


    @Override
    public String getUserDir() {
        return this.userDir;
    }

    @Override
    public Path getPathDir(FoivDir dir) {
        return Path.of(this.userDir, dir.getDir());
    }

    @Override
    public Path getPathDir(FoivDir dir, String... paths) {
        // Extra segments are appended in order: PROFILE with "a" and "b" gives userDir, then the
        // PROFILE directory, then a/b.
        return Path.of(this.getPathDir(dir).toString(), paths);
    }

    @Override
    public Path getPathFile(FoivDir dir, String filename) {
        // A null or empty filename yields the directory itself rather than a file path.
        return (filename == null || filename.isEmpty())
                ? this.getPathDir(dir)
                : this.getPathDir(dir).resolve(filename);
    }

    @Override
    public String getPluginName() {
        return this.pluginName;
    }

    @Override
    public String getPluginId() {
        return this.pluginId;
    }

    @Override
    public String getPluginVersion() {
        return pluginVersion;
    }

    @Override
    public String getPluginDate() {
        return pluginDate;
    }

    @Override
    public boolean isOsWindows() {
        // Case-insensitive substring match on os.name; on other hosts, such as macOS, both this
        // method and isOsLinux return false.
        return System.getProperty("os.name").toLowerCase().contains( "windows" );
    }

    @Override
    public boolean isOsLinux() {
        return System.getProperty("os.name").toLowerCase().contains( "linux" );
    }

    @Override
    public String getAuth() {
        return this.auth;
    }

    @Override
    public boolean isModeSingle() {
        // Null is tested before isEmpty so that no NullPointerException occurs, and an unset
        // property therefore means single-user mode.
        return this.auth == null || "singleuser".equalsIgnoreCase(this.auth) || this.auth.isEmpty();
    }

    @Override
    public boolean isModeMulti() {
        // equalsIgnoreCase returns false for null, so neither this method nor isModeLdap needs a
        // null guard.
        return "multiuser".equalsIgnoreCase(this.auth);
    }

    @Override
    public boolean isModeLdap() {
        return "oauth2".equalsIgnoreCase(this.auth);
    }

    @Override
    public String getMode() {
        // The checks run in this order; a value such as "basic" matches none of them and yields
        // UNKNOWN.
        if (this.isModeSingle()) {
            return "SINGLE";
        }
        if (this.isModeMulti()) {
            return "MULTI";
        }
        if (this.isModeLdap()) {
            return "LDAP";
        }
        return "UNKNOWN";
    }

    @Override
    public int getProcessingPoolSize() {
        final int procPoolSizeMin = 1;
        final int procPoolSizeMax = 30;
        // Example: 0 becomes 1, 50 becomes 30, and the default 10 passes through unchanged.
        return limitInt(this.procPoolSize, procPoolSizeMin, procPoolSizeMax);
    }

    @Override
    public int getProcessingAwaitTime() {
        final int procAwaitTimeMin = 10;
        final int procAwaitTimeMax = 300;
        return limitInt(this.procAwaitTime, procAwaitTimeMin, procAwaitTimeMax);
    }

    @Override
    public int getProcessMaxLimit() {
        return 200;
    }

    @Override
    public int getProcessMax() {
        // This is the upper bound for the other thread getters; the default 50 passes and 500
        // becomes 200.
        return limitInt(this.processMax, 1, this.getProcessMaxLimit());
    }

    @Override
    public int getProcessInOutDef() {
        // The lower bound here is 1, while the separate in and out counts may be 0.
        return limitInt(this.processInOutDef, 1, this.getProcessMax());
    }

    @Override
    public int getProcessInDef() {
        return limitInt(this.processInDef, 0, this.getProcessMax());
    }

    @Override
    public int getProcessOutDef() {
        return limitInt(this.processOutDef, 0, this.getProcessMax());
    }

    @Override
    public int getProcessAllDef() {
        // The raw fields are summed before clamping: the defaults 8+0+2 give 10, and 40, 20 and 10
        // against a max of 50 give 50.
        return limitInt(this.processInOutDef + this.processInDef + this.processOutDef, 1, this.getProcessMax());
    }

    @Override
    public boolean isProcessAutoStart() {
        return this.processAutoStart;
    }

    @Override
    public int getTicketInterval() {
        // Example: 300 becomes 600, 20000 becomes 10800, and the default 900 is kept.
        return limitInt(this.ticketInterval, TICKET_MIN_INTERVAL, TICKET_MAX_INTERVAL) ;
    }

    @Override
    public int getTicketInterval(String itvDirId) {
        // A switch on a null String throws NullPointerException; unrecognised ids use the general
        // interval.
        return switch (itvDirId) {
            // Only exactly 0 inherits the general interval; a negative value is clamped up to 600
            // instead.
            case "DIR_IN" -> this.ticketInInterval == 0 ? getTicketInterval() : limitInt(this.ticketInInterval, TICKET_IN_MIN_INTERVAL, TICKET_IN_MAX_INTERVAL);
            case "DIR_OUT" -> limitInt(this.ticketOutInterval, TICKET_OUT_MIN_INTERVAL, TICKET_OUT_MAX_INTERVAL);
            default -> getTicketInterval();
        };
    }

    @Override
    public String getDeltaFoivConfigStringValue(String configKey, String defValue) {
        return this.environment.getProperty(APP_PROP_PREFIX + configKey, defValue);
    }

    @Override
    public int getDeltaFoivConfigIntValue(String configKey, int defValue) {
        int value = defValue;
        try {
            // A value that cannot be converted, such as "abc", throws inside getProperty, and the
            // catch keeps defValue.
            value = this.environment.getProperty(APP_PROP_PREFIX + configKey, Integer.class, defValue);
        } catch (Exception e) {
            // keep default value
        }
        return value;
    }

    @Override
    public boolean getDeltaFoivConfigBooleanValue(String configKey) {
        boolean value = false;
        try {
            value = this.environment.getProperty(APP_PROP_PREFIX + configKey, Boolean.class, false);
        } catch (Exception e) {
            // keep default value
        }
        return value;
    }

    @Override
    public void updatePropFile(Properties props, boolean backup, String suffix) throws PropException {

        // A relative path, resolved against the process working directory rather than through
        // userDir or getPathDir.
        final Path appProps = Path.of("delta-foiv.properties");
        // A missing file counts as no lines, so the update starts from an empty list.
        List<String> lines = (appProps.toFile().isFile())
                ? PropUtil.readLines(appProps, StandardCharsets.UTF_8)
                : new ArrayList<>();

        List<String> newLines;
        try {
            // PropException is logged here and rethrown unchanged to the caller.
            newLines = PropUtil.updateLinesFromProps(lines, props);
        } catch (PropException e) {
            log.error("updatePropFile error props: {}", e.getMessage(), e);
            throw e;
        }

        // Null from updateLinesFromProps means nothing is written and the file is left as it was.
        if (newLines != null) {
            log.debug("updatePropFile: props updated");
            log.trace("updatePropFile: new props={}", newLines.toString());
            try {
                // The suffix reaches writeLinesToFile only when backup is true; otherwise null is
                // passed.
                FileUtil.writeLinesToFile(appProps, newLines, StandardCharsets.UTF_8, backup ? suffix : null);
            } catch (FileIOException e) {
                log.error("updateParams error write: {}", e.getMessage(), e);
                // Only the message is carried over; the FileIOException is not attached as a
                // cause.
                throw new PropException(e.getMessage());
            }
        } else {
            log.trace("updatePropFile: props not changed");
        }
    }

    @Override
    public DbType getDbType() {
        // The database type and flags are derived from the driver name by DbUtil on each call,
        // while url and username are returned as configured.
        return DbUtil.getDbType(this.driver);
    }

    @Override
    public String getDbUrl() {
        return this.url;
    }

    @Override
    public String getDbUsername() {
        return this.username;
    }

    @Override
    public boolean isH2() {
        return DbUtil.isH2(this.driver);
    }

    @Override
    public boolean isPostgres() {
        return DbUtil.isPostgres(this.driver);
    }

    @Override
    public boolean isMssql() {
        return DbUtil.isMssql(this.driver);
    }

    @Override
    public boolean isOracle() {
        return DbUtil.isOracle(this.driver);
    }

    @Override
    public String getSchemaName() {
        // The schema name depends only on the DbType derived from the driver.
        return DbUtil.getSchemaName(DbUtil.getDbType(this.driver));
    }

    @Override
    public String getDeltaToken() {
        return deltaToken;
    }

    @Override
    public boolean isLkDirEnable() {
        return this.lkDirEnable;
    }

    @Override
    public boolean isLkMailEnable() {
        return this.lkMailEnable;
    }

    private static int limitInt(int val, int min, int max) {
        // Raises val to min, then lowers it to max: (0,1,30) gives 1 and (50,1,30) gives 30; if
        // min exceeds max, the result is max.
        return Math.min(Math.max(val, min), max);
    }
}
