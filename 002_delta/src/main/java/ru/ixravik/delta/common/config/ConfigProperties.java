package ru.ixravik.delta.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

import ru.ixravik.delta.common.utulity.DbDest;

@Configuration
public class ConfigProperties {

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

    @Value("${delta.security.authentication:#{null}}")
    private String auth;   

    public String makeUrl(String path) {
        return BASE_URL + (serverPort.isEmpty() ? DEF_PORT : serverPort ) + (path.isEmpty() ? "" : path);
    }

    /**
     * Returns null for any DbDest other than NSI and PSD.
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
    public String toString() {
        // Prints every bound value, auth included.
        return "ConfigProperties(shellUrl=" + this.getShellUrl() + ", pluginName=" + this.getPluginName() + ", pluginVersion=" + this.getPluginVersion() + ", pluginDate=" + this.getPluginDate() + ", pluginId=" + this.getPluginId() + ", serverPort=" + this.getServerPort() + ", pathFormslist=" + this.getPathFormslist() + ", pathNsi=" + this.getPathNsi() + ", pathLog=" + this.getPathLog() + ", pathDataLoad=" + this.getPathDataLoad() + ", pathDataUpload=" + this.getPathDataUpload() + ", pathFile=" + this.getPathFile() + ", psdDriver=" + this.getPsdDriver() + ", nsiDriver=" + this.getNsiDriver() + ", auth=" + this.getAuth()+ ")";
    }
    
}
