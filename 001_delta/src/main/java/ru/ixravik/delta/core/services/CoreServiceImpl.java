/*
 * A Spring service that connects injected beans to the application's static core helpers (MetaDAO,
 * MainLogic, Config, FrmCtrlEngine, FileStorage) and answers report, signatory, classifier and
 * file queries through them. After construction, initialize copies the injected beans into static
 * fields of ConfigX and ProfileComponent and reads the build date from the manifest. Static code
 * that reads those fields needs this bean to be created first. Report file names are kept in a
 * static concurrent map that static add and delete fill and empty, and getReportFile reads. Most
 * other methods delegate straight to the static helpers or to small helper objects.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.metadata.service.MetaInfoService;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.shellapi.service.UserProfileService;
import ru.ixravik.delta.services.FrmCtrlEngine;

@Service
class CoreServiceImpl implements CoreService {

    private static final Logger log = LoggerFactory.getLogger(CoreServiceImpl.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ConfigService configService;

    @Autowired
    private NotificationServiceEx notificationService;

    @Autowired
    @Qualifier("psdDataSource")
    private DataSource dataSourcePsd;

    @Autowired
    @Qualifier("nsiDataSource")
    private DataSource dataSourceNsi;

    @Autowired
    private ParamsService paramService;

    @Autowired
    private UserProfileService profileService;

    @Autowired
    private MetaInfoService metaInfoService;

    @Autowired
    private UserRoleService userRoleService;

    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Shared by every instance and by the static add/delete callers, keyed by key(code, date,
     * bik). An entry stays until delete removes it or add overwrites it.
     */
    private static Map<String, String> storageReportFile = new ConcurrentHashMap<>();

    @Override
    public String getReportFile(String code, String date, String bik) {
        log.info("getReportFile: code={}; date={}; bik={}", code, date, bik);
        // Returns null when nothing was registered for this exact triple. The date string must
        // match the text used in add, and the LocalDate overload always produces yyyy-MM-dd.
        String fileName = storageReportFile.get(key(code, date, bik));
        log.info("getReportFile: file={}", fileName);
        return fileName;
    }

    @Override
    public String getReportFile(String code, LocalDate date, String bik) {
        // A null date throws NullPointerException here, before any lookup.
        return getReportFile(code, date.format(formatter), bik);
    }

    @Override
    public String[] getSignatoriesList(String date, String code) {
        // The result is used without a null check, so the DAO is expected to return a string,
        // possibly empty.
        String add_info = MetaDAO.getAddInfoFromLdvFinApplByCodeAndBdate(code, date);
        if (!add_info.isEmpty()) {
            // Pulls the "sign" subfield out of add_info. A non-empty value is the control code for
            // the signatory query.
            String ctrlCode = MainLogic.f_ldv_get_add_info(add_info, "sign");
            if (!ctrlCode.isEmpty()) {
                // Date.valueOf accepts only yyyy-[m]m-[d]d text and throws
                // IllegalArgumentException otherwise. The String overload passes callers' text
                // through unchanged.
                List<String> data = MetaDAO.queryLdvFinStringForSkbArray(Date.valueOf(date), ctrlCode);
                if(data != null && data.size() != 0) {
                    String[] result = data.toArray(String[]::new);
                    log.info("getSignatoriesList: date={}; code={}; list={}", date, code, result);
                    return result;
                }
            }
        }
        log.info("getSignatoriesList: date={}; code={}; default=1", date, code);
        // Fallback for every dead end: empty add_info, empty sign code, or a null or empty query
        // result all produce the single-element array {"1"}.
        return new String[] { "1" };
    }

    @Override
    public String[] getSignatoriesList(LocalDate date, String code) {
        return getSignatoriesList(date.format(formatter), code);
    }

    @Override
    public void deleteControlProtocol(String code, String date, String bik, String key_r) throws SQLException {
        FrmCtrlEngine.delete(code, date, bik, key_r);
    }

    @Override
    public void deleteControlProtocol(String code, String date, String bik) throws SQLException {
        // Delegates with a null key_r. How FrmCtrlEngine treats null is decided there.
        this.deleteControlProtocol(code, date, bik, null);
    }

    @Override
    public StrCode getStrCode(String code, String date, String bik) {
        return new StrCodeImpl(code, date, bik);
    }

    @Override
    public String getVersion() {
        return MainLogic.getVERSION();
    }

    @Override
    public String getFileNameTemplate(String code, String date, String bik, File file, TemplateFileName templateFileName) throws Exception {
        // The user name goes in as a supplier, so userRoleService is consulted only if
        // FileNameTemplate actually invokes it.
        return FileNameTemplate.get(templateFileName, code, date, bik, file, () -> userRoleService.getUser().getName());
    }

    @Override
    public void reportFileClear(String bik, String date, String code) throws IOException {
        new ReportFileService(bik, date, code).clear();
    }

    @Override
    public void reportFileCopy(String bikSource, String dateSource, String codeSource, String bikTarget, String dateTarget, String codeTarget) throws IOException {
        new ReportFileService(bikSource, dateSource, codeSource).copyTo(bikTarget, dateTarget, codeTarget);
    }

    @Override
    public CoreService.FileStorageInputStream getFile(String fileId) throws IOException {
        // A null lookup means the id is unknown to FileStorage and is turned into an IOException
        // instead of a null return.
        FileInfo fileInfo = FileStorage.getFileNameStorage(fileId);
        if(fileInfo == null){
            log.error("getFile: файл не найден {}", fileId);
            throw new IOException("Файл не найден: " + fileId);
        }
        File file = fileInfo.getFile();
        return new CoreService.FileStorageInputStream(fileInfo.getFileName(), file.lastModified()) {
            // The file is opened while the anonymous object is built, so a missing file fails
            // inside getFile. The caller owns the stream and must close it.
            private final InputStream inputStream = new FileInputStream(file);
            @Override
            public int read() throws IOException {
                return inputStream.read();
            }
            @Override
            public void close() throws IOException {
                inputStream.close();
            }
        };
    }

    @Override
    public Set<String> getClassifierNsi() throws SQLException {
        Set<String> codeList = null;
        ResultSet rsAddInfo = null;
        try {
            // Selects only the rows whose add_info carries an НСИ subfield. Each subfield value
            // becomes a code for the second query.
            rsAddInfo = MetaDAO.freeQueryR("select add_info from ldv_fin_appl where add_info like '%~НСИ=%'");
            // An empty result leaves codeList null, which skips the second query and ends in the
            // empty set.
            if (rsAddInfo.isBeforeFirst()) {
                codeList = new HashSet<>(1024);
                while (rsAddInfo.next()) {
                    codeList.add(MainLogic.f_ldv_get_add_info(rsAddInfo.getString(1), "НСИ"));
                }
            }
        } finally {
            // Runs even when the query or the extraction throws, so the first result set is always
            // released.
            MetaDAO.Close(rsAddInfo);
        }
        if(codeList != null){
            // Builds one placeholder per code. For example, 3 codes give "?,?," plus the literal
            // "?" in the SQL, making three. 1 code gives "" plus "?". The codes are bound as
            // parameters, not concatenated.
            String paramQuery = codeList.size() > 1 ? "?,".repeat(codeList.size() - 1) : "";
            // This connection is released in the finally below, whether the statement succeeds,
            // returns early or throws.
            Connection connection = Config.getConnection();
            try(PreparedStatement stmt = connection.prepareStatement("select distinct strcode from ldv_fin_string where code in (" + paramQuery + "?)")) {
                int index = 1;
                for (String value : codeList) {
                    stmt.setString(index++, value);
                }
                try (ResultSet rsStrcode = stmt.executeQuery()) {
                    // No matching rows falls through to the empty set after the connection is
                    // closed.
                    if (rsStrcode.isBeforeFirst()) {
                        Set<String> result = new HashSet<>();
                        while (rsStrcode.next()) {
                            // Normalised to upper case without surrounding spaces. Duplicates
                            // across codes collapse in the set, and blank values are skipped.
                            String value = rsStrcode.getString(1).toUpperCase().trim();
                            if (value.length() > 0) //Код показателя = '0' - это нормально
                                result.add(value);
                        }
                        log.info("getClassifierNsi: size {} code size {}", result.size(), codeList.size());
                        return result;
                    }
                }
            } finally {
                Config.CloseConnection(connection);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Static, so code outside the Spring context can register a file. A second call with the same
     * triple replaces the earlier name.
     */
    public static void add(String code, String date, String bik, String fileName) {
        storageReportFile.put(key(code, date, bik), fileName);
    }

    public static void delete(String code, String date, String bik) {
        storageReportFile.remove(key(code, date, bik));
    }

    /**
     * Joins the parts with semicolons. For example, code "F1", date "d", bik "B" give "F1;d;B".
     * null parts appear as "null".
     */
    private static String key(String code, String date, String bik) {
        return String.format("%s;%s;%s", code, date, bik);
    }

    /**
     * Reads Build-Time from the manifest using the pattern "yyyy-MM-dd HH:mm:ss Z". A missing
     * manifest, a missing attribute or a parse or IO failure is only logged, and Config's build
     * date is left as it was.
     */
    private static void setBuildDate() {
        try (InputStream inputStream = SysUtils.getResourceFile("META-INF/MANIFEST.MF")) {
            if (inputStream != null) {
                Attributes attrs = new Manifest(inputStream).getMainAttributes();
                String buildTime = attrs != null ? attrs.getValue("Build-Time") : null;
                if (buildTime != null) {
                    //last build date
                    Config.setBuildDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(buildTime));
                } else {
                    //Build-Time is not found. Path: META-INF/MANIFEST.MF
                    log.error("Build-Time is not found, set a pseudo build date");
                }
            } else {
                //Manifest is not found. Path: META-INF/MANIFEST.MF
                log.error("Manifest is not found, set a pseudo build date");
            }
        } catch (ParseException | IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Runs once after injection. The static handoff below is what lets non-Spring code in the core
     * use these beans.
     */
    @PostConstruct
    private void initialize() {

        // Set to false here, when the core is started from the Spring context.
        ConfigX.runJVM = false;

        ConfigX.configService = configService;
        ConfigX.notificationService = notificationService;

        ConfigX.metaInfoService = metaInfoService;

        ConfigX.dataSourcePsd = dataSourcePsd;
        ConfigX.dataSourceNsi = dataSourceNsi;

        ConfigX.applicationContext = applicationContext;

        // Each call installs fresh AtomicReference holders, replacing any earlier ones rather than
        // updating them.
        ProfileComponent.paramService = new AtomicReference<>(paramService);
        ProfileComponent.profileService = new AtomicReference<>(profileService);

        // Last step, so a manifest problem cannot stop the beans from being published.
        setBuildDate();
    }
}
