/*
 * Unpacks a CAB archive of metadata, or reads a lone metaimp.dat, and applies the commands listed
 * in its [CATALOG] section. The commands move files into the forms list tree or the NSI directory,
 * delete and insert table rows, and run SQL statements. cabParserFullCab drives CabParser,
 * readMetaimpToArray, createToDoLists, movingFiles, sqlExecuteDelete and sqlExecuteInserts for the
 * main archive and for every nested archive that an "extract" MOVE line queues. These steps hand
 * data to each other through instance fields, so they must run in that order on one instance.
 * begin resets the flags these steps raise, and end then acts on them. On failure the connection
 * is rolled back and saved files are restored, and close cleans up in every case.
 */
package ru.ixravik.delta.psd.metadata.service;

import dorkbox.cabParser.CabParser;
import dorkbox.cabParser.structure.CabFileEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.psd.metadata.model.VaxFileProp;
import ru.ixravik.delta.psd.metadata.model.VaxServiceParam;
import ru.ixravik.delta.psd.metadata.util.MetaVersionUtil;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidFileException;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidStructException;
import ru.ixravik.delta.psd.nsi.exception.NsiLoadException;
import ru.ixravik.delta.psd.nsi.service.NsiLoadService;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * As a Spring service this is a shared singleton by default, so all per-run state below is shared
 * by callers; checkBusy and the flag set through MetaDirService are what keep two runs apart.
 */
@Service
public class MetaExecuteService {

    private static final Logger log = LoggerFactory.getLogger(MetaExecuteService.class);

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private NsiLoadService nsiLoadService;

    @Autowired
    private MetaDirService metaDirService;

    @Autowired
    private MetaInfoService metaInfoService;

    @Autowired
    @Qualifier("psdDataSource")
    private DataSource dataSource;

    /**
     * Static, so it is shared across instances; checkBusy sets it and close clears it.
     */
    private static boolean isBusy = false;
    /**
     * Reused as section-parsing state by both readMetaimpToArray (for [CATALOG]) and
     * sqlExecuteInserts (for each table section).
     */
    private boolean isCatalog = false;
    private boolean isCatalogEnd = false;
    private String sFormsList = "";
    private String ssTemp = "";
    /**
     * Filled from VERSION_META in readMetaimpToArray, or generated by createVersionMetaData when
     * absent, and written to elo_modify by insertEloModify.
     */
    private String versionMetadata = ""; // elo_modify
    private Long idMetadataModify = -1L; // idMetadata for delta_metadata_modify (if error = -1)
    /**
     * The file whose name and size are recorded in delta_metadata_modify; for nested archives it
     * stays the outer archive.
     */
    private File mainCabFile = null;

    /**
     * Non-blank lines of the [CATALOG] section, each in the form name;action;condition[;path],
     * parsed by createToDoLists.
     */
    private ArrayList<String> strRunner;
    /**
     * Names of files moved to the NSI directory in the current pass; they are loaded into the NSI
     * database after the move loop.
     */
    private ArrayList<String> dbfFiles;
    /**
     * Unpack directories created during a run; close deletes them, and cabParserFullCab clears the
     * list at the start of each run.
     */
    private ArrayList<File> dirsList;
    private File currentDir;
    private File currentMetaImpDatFile;

    private ArrayList<VaxServiceParam> move;
    private ArrayList<VaxServiceParam> deleteList;
    private ArrayList<VaxServiceParam> insertList;
    /**
     * Queue of archives for cabParserFullCab; movingFiles appends to it while the queue is being
     * iterated.
     */
    private ArrayList<VaxServiceParam> cabFile;
    /**
     * Raw SQL text from SQL catalog lines, run by executeDML after the inserts.
     */
    private ArrayList<String> dmlList;

    /**
     * Entries of the current archive with their dates; used for case-insensitive name lookup and
     * for restoring file dates.
     */
    private ArrayList<VaxFileProp> fileNameList;
    private VaxServiceParam vaxParam;

    /**
     * Valid only inside the try-with-resources block of a run; every SQL step uses it and it is
     * closed at the end of that block.
     */
    private Connection myConn;
    private PreparedStatement preparedStatement;
    private Statement statement;
    private File tempDir = null;
    private Date dateCab = null;
    private File currentCabFile;
    /**
     * 0 turns on the version checks in readMetaimpToArray; any other value skips them.
     */
    private int ignore = 1;
    /**
     * Maps a table name to the column list placed after it in generated INSERT statements.
     */
    private Properties myParam;
    /**
     * Set when a full delete of LDV_FIN_APPL runs; makes end replay the archives from the metadop
     * directory.
     */
    private boolean bRelease;
    private boolean bNewMenu;
    private boolean bNewNSI;
    /**
     * Time of the last UI message, used by sendMessageToUI to throttle messages; 0 lets the next
     * message through at once.
     */
    private long lastTimeMillis;

    private static final Pattern PATTERN_MENU_DELTA = Pattern.compile("^menu\\d*.delta$");

    public MetaExecuteService() {
        fileNameList = new ArrayList<VaxFileProp>();
        strRunner = new ArrayList<String>();
        dbfFiles = new ArrayList<String>();
        dirsList = new ArrayList<File>();
    }

    /**
     * Resets the queue of archives and the column map for a new run; tempDir becomes the directory
     * that holds the archive.
     */
    private void init(int ignore, String pathName) {
        this.ignore = ignore;
        this.sFormsList = configProperties.getPathFormslist();
        this.cabFile = new ArrayList<VaxServiceParam>();
        initProp();
        this.tempDir = new File(pathName);
    }

    /**
     * If another run is marked busy, this waits 200 ms once and does not loop. The deciding test
     * is metaDirService.setFlag on the directory: a false result sends an error to the UI and
     * throws VaxException. When the method returns, the result is always true.
     */
    @SneakyThrows
    private boolean checkBusy(String pathName, String fileName) {
        if (isBusy) {
            log.info("Ожидание");
            Thread.sleep(200);
        }
        if (!metaDirService.setFlag(new File(pathName))) {
            sendErrorToUI("Обработка архива "
                    + fileName + " прервана, т.к. в выполняется другая модификация. "
                    + "Дождитесь ее завершения и попробуйте снова", 1);
            throw new VaxException("В настоящее время выполняется другая модификация. "
                    + "Дождитесь ее завершения и попробуйте снова!");
        }
        isBusy = true;
        return true;
    }

    /**
     * Call before a series of runs, then call end, so that the flags reflect only that series.
     */
    public void begin() {
        bRelease = false;
        bNewMenu = false;
        bNewNSI = false;
    }

    /**
     * When bRelease was set, copies every regular file of the metadop directory under the user dir
     * into pathName and runs each copy as a full archive with the version checks off. Those runs
     * can also raise bNewMenu or bNewNSI before the notification checks below.
     */
    public void end(String pathName) throws Exception {
        if (bRelease) {
            File filePath = Paths.get(configService.getUserDir(), "metadop").toFile();
            if (filePath.exists() && filePath.isDirectory()) {
                // Sorted by name, so the replay order is alphabetical and does not depend on how
                // the directory is listed.
                for (String fileName : Arrays.stream(filePath.listFiles())
                        .filter(f -> f.isFile())
                        .map(m -> m.getName())
                        .sorted()
                        .collect(Collectors.toList())) {
                    log.info("executeMDdop - cabfile for execute {} ", fileName);
                    Path newName = Paths.get(pathName, fileName);
                    Files.copy(
                            Paths.get(filePath.getPath(), fileName),
                            newName, StandardCopyOption.REPLACE_EXISTING);
                    // Each replayed archive is a complete run with its own connection, commits and
                    // cleanup.
                    cabParserFullCab(pathName, newName.toFile().getName());
                }
            }
        }
        if (bNewMenu) {
            log.info("Send message to front (menu). Result: '{}'",
                    notificationService.sendMessage(
                            NoticeTopic.METADATA_MENU,
                            "Обновление файла menu.delta"));
        }
        if (bNewNSI) {
            log.info("Send message to front (NSI). Result: '{}'",
                    notificationService.sendMessage(
                            NoticeTopic.METADATA_NSI,
                            "Обновление НСИ"));
        }
    }

    /**
     * Uses ignore 1, so the version checks in readMetaimpToArray are skipped.
     */
    public boolean cabParserFullCab(String pathName, String fileName) throws Exception {
        return cabParserFullCab(pathName, fileName, 1);
    }

    /**
     * Processes an archive and any nested archives it extracts. Failures surface as exceptions,
     * and the return value is false on every normal completion.
     */
    public boolean cabParserFullCab(String pathName, String fileName, int ignorePzn) throws Exception {
        checkBusy(pathName, fileName);
        init(ignorePzn, pathName);
        // Zero lets the first progress message of this run through the throttle.
        this.lastTimeMillis = 0;
        vaxParam = new VaxServiceParam(pathName, fileName);
        cabFile.add(vaxParam);
        dirsList.clear();
        log.debug(" tempDir = " + tempDir.getAbsolutePath());
        this.mainCabFile = new File(pathName, fileName);
        try (Connection connection = dataSource.getConnection()) {
            myConn = connection;
            // Autocommit is off, and sqlExecuteInserts commits at the end of each pass. A failure
            // therefore rolls back only the pass in progress, while undoAllFiles restores the
            // files that were saved.
            myConn.setAutoCommit(false);
            // The size is read on every iteration, so archives appended by movingFiles during a
            // pass are processed by this same loop.
            for (int i = 0; i < cabFile.size(); i++) {
                // remove files from tempdir
                metaDirService.deleteUndoDir(pathName);
                log.debug("Metadata:  CabParser_full_Cab {} {}", cabFile.get(i).getObjectName(), cabFile.get(i).getObjectCondition());
                // Entries queued with the two-argument constructor are read back with
                // getObjectName as the directory and getObjectCondition as the file name; i is 0
                // only for the main archive.
                CabParser(cabFile.get(i).getObjectName(), cabFile.get(i).getObjectCondition(), i);
                // The modification record is written only for the main archive, using the date of
                // its metaimp.dat entry.
                if (i == 0 && null != dateCab) {
                    addToMetadataModify(dateCab);
                }
                readMetaimpToArray();
                createToDoLists();
                movingFiles();
                sqlExecuteDelete();
                sqlExecuteInserts();
            }
        } catch (VaxException ve) {
            log.info("Metadata: Meta catch VaxException! {} ",
                    ve.getText());
            log.error(ve.getMessage());
            throw ve;
        } catch (Exception e) {
            log.info("Metadata: Meta catch CabParser_full_Cab Exception");
            log.error(e.getMessage());
            // isValid waits at most one second before the rollback is tried.
            if (myConn != null && myConn.isValid(1)) {
                myConn.rollback();
            }
            metaDirService.undoAllFiles(tempDir, sFormsList);
            throw e;
        } finally {
            // Runs on success and on failure, so unpack directories are removed and the busy flag
            // is cleared either way.
            close();
        }
        return false;
    }

    /**
     * A count of 0 treats the archive as the main one, so the date of its metaimp.dat entry is
     * captured.
     */
    public File CabParser(String pathName,
            String fileName) throws Exception {
        return CabParser(pathName, fileName, 0);
    }

    /**
     * Reads the archive twice. The first pass enumerates entries to record names and dates, and
     * the second extracts into a new directory. File dates are then restored, and the directory
     * becomes currentDir and is registered for cleanup.
     */
    public File CabParser(String pathName,
            String fileName,
            int countExec) throws Exception {
        log.debug("Metadata: unpack cab {} ", fileName);
        try {
            // Cleared so that later lookups see only the entries of this archive.
            fileNameList.clear();
            currentCabFile = new File(pathName, fileName);
            // set current cab
            sendMessageToUI("Обработка архива: "
                    + currentCabFile.getName() + ", размер: "
                    + FileUtils.byteCountToDisplaySize(currentCabFile.length()),
                    1);
            // For example, "upd.cab" at a clock value ending in 123456 ms gives the directory
            // upd.123456 under tempDir.
            File fileOutput = getDirName(tempDir.getAbsolutePath(), fileName);
            try (FileInputStream fileInputStream = new FileInputStream(currentCabFile)) {
                CabParser parser = new CabParser(fileInputStream, fileOutput);
                Enumeration<?> entries = parser.entries();
                while (entries.hasMoreElements()) {
                    Object item = entries.nextElement();
                    fileNameList.add(
                            new VaxFileProp(item.toString(), ((CabFileEntry) item).date));
                    // Only the main archive sets dateCab; nested archives leave it unchanged.
                    if (countExec == 0) {
                        if (item.toString().equalsIgnoreCase(METAIMP_DAT_FILENAME)) {
                            SimpleDateFormat dateLastChangeFile
                            = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            dateCab = ((CabFileEntry) item).date;
                            sendMessageToUI("Дата и время: "
                                    + dateLastChangeFile.format(dateCab),
                                    1);
                        }
                    }
                }
            }
            log.info("Metadata: unpacking {} ", currentCabFile);
            try (FileInputStream fileInputStream = new FileInputStream(currentCabFile)) {
                CabParser parser = new CabParser(fileInputStream, fileOutput);
                parser.extractStream();
            } catch (Exception e) {
                log.error("Metadata: error during unboxing CAB (2): {}", e.getMessage());
                throw new Exception("Ошибка при распаковке cab-файла: " + e.getMessage());
            }
            log.info("Metadata: cab unpacking end");
            // Date restoration is best effort: a failure is logged as a warning and processing
            // continues.
            try {
                for (VaxFileProp item : fileNameList) {
                    File file = new File(fileOutput.getAbsolutePath(), item.getFileName());
                    if (!file.setLastModified(item.getDateModify().getTime())) {
                        log.warn("Ошибка установки даты модификации для '{}'", file.getName());
                    }
                }
            } catch (Exception eee) {
                log.warn("Некритичная ошибка при установке даты для файла: {}", eee.getMessage());
            }
            // The check avoids adding the same directory twice when it is registered again.
            if (!dirsList.contains(fileOutput)) {
                dirsList.add(fileOutput);
            }
            currentDir = fileOutput;
            return fileOutput;
        } catch (Exception ex) {
            log.error("Metadata: error during unboxing CAB: {}", ex.getMessage());
            sendErrorToUI("Ошибка распаковки САВ - архива",
                    2);
            ex.printStackTrace();
            throw new Exception("Ошибка распаковки САВ - архива");
        }
    }

    /**
     * Runs a single metaimp.dat from its directory without unpacking. Because there is no move
     * step, MOVE lines are parsed but not executed. The file's own modification time becomes the
     * recorded date.
     */
    public void onlyMetaImpDat(File file, int ignore) throws Exception {
        checkBusy(file.getParent(), file.getName());
        init(ignore, file.getParent());
        fileNameList.clear();
        currentMetaImpDatFile = file;
        mainCabFile = file;
        // A null value makes createVersionMetaData generate an "_imp" version when VERSION_META is
        // missing.
        currentCabFile = null;
        Date dateMeta = new Date(currentMetaImpDatFile.lastModified());
        fileNameList.add(
                new VaxFileProp(currentMetaImpDatFile.getName(), dateMeta));
        try (Connection connection = dataSource.getConnection()) {
            myConn = connection;
            myConn.setAutoCommit(false);
            readMetaimpToArray(currentMetaImpDatFile.getParent());
            createToDoLists();
            addToMetadataModify(dateMeta);
            sqlExecuteDelete();
            sqlExecuteInserts();
        } catch (Exception e) {
            log.info("Metadata: Meta catch onlyMetaImpDat Exception");
            log.error(e.getMessage());
            if (myConn != null && myConn.isValid(1)) {
                myConn.rollback();
            }
            throw e;
        } finally {
            close();
        }
        // This finish notice follows the one close already sent, so a successful run sends two.
        notificationService.sendMessage(NoticeTopic.METADATA_INFO,
                "", Map.of("finish", true));
    }

    /**
     * For example, archive "abcdefghijk.cab" gives "_abcdefghi", and "x.cab" gives "_x.cab".
     * Without an archive, a time of 14:07 gives "_imp1407".
     */
    private String createVersionMetaData() {
        if (currentCabFile != null) {
            return "_" + currentCabFile.getName().substring(0,
                    Math.min(currentCabFile.getName().length(), 9));
        }
        return "_imp" + new SimpleDateFormat("HHmm").format(
                Calendar.getInstance().getTime());
    }

    public void readMetaimpToArray() throws Exception {
        readMetaimpToArray(currentDir.getAbsolutePath());
    }

    /**
     * The name check is case-insensitive against fileNameList, but the file opened is always the
     * lowercase metaimp.dat in pathName. The text is read as windows-1251.
     */
    public void readMetaimpToArray(String pathName) throws Exception {
        log.debug("Metadata: prepare1 cab content start");
        strRunner = new ArrayList<String>();
        ArrayList<String> strVersion = new ArrayList<String>();
        boolean isVersion;
        isCatalog = false;
        isCatalogEnd = false;
        isVersion = false;
        boolean isVersionEnd = false;
        String sRead = "";

        VaxFileProp foundMetaImpFileName = fileNameList.stream()
                .filter((f) -> f.getFileName().equalsIgnoreCase(METAIMP_DAT_FILENAME))
                .findFirst()
                .orElse(null);
        if (foundMetaImpFileName == null) {
            log.error("Metadata: file not found '{}", METAIMP_DAT_FILENAME);
            throw new Exception("Не найден файл " + METAIMP_DAT_FILENAME);
        }
        currentMetaImpDatFile = new File(pathName, METAIMP_DAT_FILENAME);
        BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(currentMetaImpDatFile),
                        "windows-1251"));
        // [CATALOG] must be the whole line in any case, and the catalog ends at the first line
        // that contains [END] in any case; that line itself is not collected. [VERSION] may appear
        // anywhere in a line but must be uppercase, and its end requires a whole line equal to
        // [END]. After the catalog ends, a second [CATALOG] adds nothing more.
        while ((sRead = br.readLine()) != null) {
            if (sRead.equalsIgnoreCase("[CATALOG]")) {
                isCatalog = true;
                continue;
            }
            if (isCatalog && sRead.toUpperCase().contains("[END]")) {
                isCatalogEnd = true;
            }
            if (isCatalog && !isCatalogEnd) {
                if (!sRead.trim().isEmpty()) {
                    strRunner.add(sRead);
                }
            }
            if (sRead.contains("[VERSION]")) {
                isVersion = true;
                continue;
            }
            if (isVersion && sRead.equalsIgnoreCase("[END]")) {
                isVersionEnd = true;
            }
            if (isVersion && !isVersionEnd) {
                strVersion.add(sRead);
            }
        }
        br.close();

        versionMetadata = "";
        {
            String version_Audit = "";
            String version_roko = "";
            String version_Prev = "";

            // Every line is tried against every key. A later line with the same key overrides an
            // earlier one, and keys that are absent keep their defaults.
            for (int i = 0; i < strVersion.size(); i++) {
                versionMetadata = getValueFromStrPair(strVersion.get(i), "VERSION_META", versionMetadata);
                version_Audit = getValueFromStrPair(strVersion.get(i), "VERSION_AUDIT", version_Audit);
                version_roko = getValueFromStrPair(strVersion.get(i), "VERSION_ROKO", version_roko);
                version_Prev = getValueFromStrPair(strVersion.get(i), "VERSION_META_PREV", version_Prev);
            }
            // After this step versionMetadata is never empty, because the generated value always
            // starts with "_".
            if (versionMetadata.length() == 0) {
                log.debug("Metadata: Version of META in metadata is absent");
                version_Audit = "FALSE";
                versionMetadata = createVersionMetaData();
            }
            // These checks run only when ignore is 0 and the archive names a required previous
            // version. If compare3Version returns true for the new, installed and required
            // versions, the run stops here, before any file is moved or row changed in this pass.
            if (version_Prev.length() > 0  && ignore == 0
                    && MetaVersionUtil.compare3Version(versionMetadata, metaInfoService.getMetaVersion(), version_Prev)) {
                log.info("VERSION_META_PREV: {}, CURRENT_VERSION: {}", version_Prev, metaInfoService.getMetaVersion());
                throw new VaxVersionsException(
                        "Ошибка при контроле версионности метаданных!\n"
                        + "Текущая модификация метаданных требует актуальную (установленную) версию метаданных: "
                        + version_Prev
                        + "\nАктуальная версия метаданных: " + metaInfoService.getMetaVersion());
            }
            // When the archive names a minimum plugin version and check2Version rejects the
            // running plugin version, the run stops with VaxVersionsException.
            if (version_roko.length() > 0 && ignore == 0 &&
                    !MetaVersionUtil.check2Version(version_roko, configService.getPluginVersion())) {
                log.info("version_roko_MD: {}, real version of App: {}", version_roko, configService.getPluginVersion());
                throw new VaxVersionsException(
                        "Ошибка при контроле версионности РОКО и метаданных!\n"
                        + "Текущая модификация метаданных требует версию РОКО не ниже "
                        + version_roko
                        + "\nТекущая версия РОКО: "
                        + configService.getPluginVersion());
            }
        }
        log.debug("Metadata: prepare1 cab content end");
    }

    /**
     * Splits each catalog line on ';'. For example, "FORM1;MOVE;;forms" gives name FORM1, action
     * MOVE, an empty condition and path forms. "T;DELETE;ID=5" leaves pos3 and pos4 at the line
     * length, so the path is empty. A line needs at least two separators, or substring throws and
     * the run fails.
     */
    public void createToDoLists() throws Exception {
        log.debug("Metadata: prepare2 cab content start");
        int pos1, pos2, pos3, pos4;
        String objectName;
        String objectRunner;
        String objectCondition;
        String objectPath;
        pos1 = 0;
        pos2 = 0;
        pos3 = 0;
        pos4 = 0;
        move = new ArrayList<VaxServiceParam>();
        deleteList = new ArrayList<VaxServiceParam>();
        insertList = new ArrayList<VaxServiceParam>();
        dmlList = new ArrayList<String>();

        for (int i = 0; i < strRunner.size(); i++) {

            pos1 = strRunner.get(i).indexOf(";");
            pos2 = strRunner.get(i).indexOf(";", pos1 + 1);
            pos3 = strRunner.get(i).indexOf(";", pos2 + 1);
            if (pos3 < 0) {
                pos3 = strRunner.get(i).length();
            }
            pos4 = strRunner.get(i).indexOf(";", pos3 + 1);
            if (pos4 < 0) {
                pos4 = strRunner.get(i).length();
            }
            objectName = strRunner.get(i).substring(0, pos1);
            objectRunner = strRunner.get(i).substring(pos1 + 1, pos2);
            objectCondition = strRunner.get(i).substring(pos2 + 1, pos3);
            if (pos3 == pos4) {
                objectPath = "";
            } else {
                objectPath = strRunner.get(i).substring(pos3 + 1, pos4);
            }

            vaxParam = new VaxServiceParam(objectName, objectCondition, objectPath);
            if (objectRunner.equalsIgnoreCase("MOVE")) {
                // A MOVE name without a dot gets ".elo", so FORM1 becomes FORM1.elo.
                String FILE_NAME = objectName.contains(".")
                        ? objectName
                        : objectName + ".elo";
                // The lookup ignores case. When the archive spells the name differently, for
                // example FORM1.ELO against FORM1.elo, the archive's spelling is used so the
                // extracted file is found on case-sensitive file systems.
                VaxFileProp foundFileInCABList = fileNameList.stream()
                        .filter((f) -> f.getFileName().equalsIgnoreCase(FILE_NAME))
                        .findFirst()
                        .orElse(null);
                if (foundFileInCABList != null && !FILE_NAME.equals(foundFileInCABList.getFileName())) {
                    log.debug("Имя файла из команды  : " + FILE_NAME);
                    vaxParam.setObjectName(foundFileInCABList.getFileName());
                    log.debug("Имя файла после поиска: " + vaxParam.getObjectName());
                } else {
                    vaxParam.setObjectName(FILE_NAME);
                }
                move.add(vaxParam);
            } else if (objectRunner.equalsIgnoreCase("DELETE")) {
                deleteList.add(vaxParam);
            } else if (objectRunner.equalsIgnoreCase("INSERT")) {
                insertList.add(vaxParam);
            } else if (objectRunner.equalsIgnoreCase("SQL")) {
                // Everything after the second ';' is kept, including later semicolons. For
                // example, "X;SQL;update t set a=1;" stores "update t set a=1;".
                dmlList.add(strRunner.get(i).substring(pos2 + 1));
            } else {
                // Unknown actions are only logged and do not stop the run.
                log.info("Metadata: unknown action: {}",
                        objectRunner);
            }
        }
        log.debug("Metadata: prepare2 cab content end");
    }

    public void movingFiles() throws Exception {
        movingFiles(currentDir.getAbsolutePath());
    }

    /**
     * Matches a date written as four digits, dash, two digits, dash, two digits; used to split
     * verification file names.
     */
    private final Pattern PATTERN_DATE = Pattern.compile("\\d{4}(-)\\d{2}(-)\\d{2}");
    /**
     * Resolved once per instance. Once verificationExist is true it is never checked again in
     * later runs.
     */
    private File verificationFile;
    private boolean verificationExist;

    /**
     * Moves the files named by MOVE lines out of the unpack directory. Entries named MENU are
     * skipped. Each file is checked for a forbidden extension and for escaping its base directory.
     * HELP conditions go to the help directory, SUB with path NSI goes to the NSI directory for a
     * later DBF load, and extract queues a nested archive. All other files are saved for undo and
     * then moved under the forms list.
     */
    public void movingFiles(String pathName) throws Exception {

        String fileName;
        String objectCondition;
        String object_path;
        // For example, 3000 moves give a chunk of 1000, so a progress message is attempted after
        // every 1000 moved files.
        int NUM_FOR_MESSAGE = getChunkSize(move.size(), 1200);
        int i_step = 0;

        dbfFiles.clear();
        log.debug("Metadata: files move start");
        for (int i = 0; i < move.size(); i++) {
            fileName = move.get(i).getObjectName();
            objectCondition = move.get(i).getObjectCondition();
            object_path = move.get(i).getObjectPath();
            Path targetPath = Paths.get(sFormsList);
            if (!fileName.equalsIgnoreCase("MENU")) {
                checkBadExtension(fileName);
                if (!bNewMenu && PATTERN_MENU_DELTA.matcher(fileName.toLowerCase()).matches()) {
                    bNewMenu = true;
                }
                // Rejects names that resolve outside the unpack directory, such as ones that climb
                // out with "..".
                checkInsideDir(pathName, fileName);
                File sourceFile = new File(pathName, fileName);
                // Any of the three HELP spellings routes the file to the help directory, and
                // "help" becomes the subpath used when saving for undo.
                if (objectCondition.equalsIgnoreCase("HELP")
                        || objectCondition.equalsIgnoreCase("\\HELP")
                        || objectCondition.equalsIgnoreCase("/HELP")) {
                    targetPath = Paths.get(configService.getPathFormslist(ConfigService.FormslistDir.HELP));
                    object_path = "help";
                } else {
                    // NSI files are moved directly without saving for undo and are collected for
                    // the DBF load after the loop.
                    if (objectCondition.equalsIgnoreCase("SUB")
                            && object_path.equalsIgnoreCase("NSI")) {
                        checkInsideDir(configService.getPathNsi(), fileName);
                        dbfFiles.add(fileName);
                        metaDirService.moveFileAndCheckDir(
                                sourceFile,
                                configService.getPathNsi(),
                                fileName);
                        // skip additional processing
                        continue;
                    }
                    // The path is converted by FileUtil.getMDPath and must stay inside the forms
                    // list directory.
                    if (object_path.length() > 0) {
                        object_path = FileUtil.getMDPath(object_path);
                        checkInsideDir(sFormsList, object_path);
                        targetPath = Paths.get(sFormsList, object_path);
                    }
                }
                // The nested archive must exist in this unpack directory. It is queued and
                // unpacked in a later pass of the cabParserFullCab loop, and nothing is moved for
                // it.
                if (objectCondition.equalsIgnoreCase("extract")) {
                    File checkFile = new File(pathName, fileName);
                    if (!checkFile.exists()) {
                        log.info(checkFile.getAbsolutePath());
                        throw new Exception("Архив не содержит файл, указанный в "
                                + METAIMP_DAT_FILENAME + " или файл поврежден: \n "
                                + fileName + ". \n"
                                + "Обратитесь к администратору!");
                    }
                    vaxParam = new VaxServiceParam(pathName, fileName);
                    cabFile.add(vaxParam);
                } else {
                    fileName = FileUtil.getMDPath(fileName);
                    checkInsideDir(targetPath.toString(), fileName);
                    // The name must contain a date. Every other file in the verification directory
                    // that starts with the same prefix, compared without case, is saved for undo
                    // and deleted. For rep_<date>.xml the prefix is rep_, and a name with no date
                    // throws.
                    if (object_path.equals("verification")) {
                        String[] pattern = PATTERN_DATE.split(fileName, 2);
                        if (pattern.length != 2) {
                            throw new Exception("verification: Неподдерживаемый формат имени файла " + fileName);
                        }
                        if (verificationFile == null) {
                            verificationFile = Paths.get(sFormsList, object_path).toFile();
                        }
                        if (verificationExist || (verificationExist = verificationFile.exists())) {
                            final String filename = fileName.toLowerCase();
                            final String prefix = pattern[0].toLowerCase();
                            for (String name : verificationFile.list(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    name = name.toLowerCase();
                                    if (name.startsWith(prefix) && !name.equals(filename)) {
                                        return true;
                                    }
                                    return false;
                                }
                            })) {
                                metaDirService.saveForUndo(tempDir, sFormsList, object_path, name);
                                Files.delete(Paths.get(sFormsList, object_path, name));
                            }
                        }
                    }
                    // The current target is saved before it is overwritten, so undoAllFiles can
                    // restore it if a later step fails.
                    metaDirService.saveForUndo(tempDir, sFormsList, object_path, fileName);
                    metaDirService.moveFileAndCheckDir(
                            sourceFile,
                            targetPath.toString(),
                            fileName);
                    // Only files moved under the forms list count toward progress. With 3000 moves
                    // and a chunk of 1000, messages show 33% and 66%.
                    i_step++;
                    if (i_step % NUM_FOR_MESSAGE == 0) {
                        // update percent of processing
                        sendMessageToUI("Производится копирование файлов: "
                                + getBeautyPercent(i_step * 100 / move.size()) + "% ",
                                30);
                    }
                }
            }
        }

        // load DBFs inside copy files
        dbfFiles.forEach((dbf) -> {
            // Load errors for one DBF are reported to the UI and logged but do not stop the other
            // loads or the run.
            try {
                sendMessageToUI("Загрузка DBF-файла в БД НСИ: "
                        + dbf, 35);
                nsiLoadService.loadNsiByName(dbf);
            } catch (NsiInvalidFileException e) {
                log.error("Metadata - NsiInvalidFileException: " + e.getMessage());
                sendErrorToUI("Ошибка: " + e.getMessage(),
                        35);
                e.printStackTrace();
            } catch (NsiInvalidStructException e) {
                log.error("Metadata - NsiInvalidStructException: " + e.getMessage());
                sendErrorToUI("Ошибка структуры: " + e.getMessage(),
                        35);
                e.printStackTrace();
            } catch (NsiLoadException e) {
                log.error("Metadata - NsiLoadException: " + e.getMessage());
                sendErrorToUI("Ошибка загрузки: " + e.getMessage(),
                        35);
                e.printStackTrace();
            }
        });
        // The flag is raised whenever a DBF was moved, even if its load failed.
        if (dbfFiles.size() > 0) {
            bNewNSI = true;
        }
        log.debug("Metadata: files move end");
    }

    /**
     * A "*" condition deletes the whole table; any other condition is appended verbatim as a WHERE
     * clause, so "T;DELETE;ID=5" gives "delete from T where ID=5". All deletes run as one batch,
     * and nothing is committed here.
     */
    public void sqlExecuteDelete() throws Exception {
        log.debug("Metadata: data delete start");
        statement = myConn.createStatement();
        for (int i = 0; i < deleteList.size(); i++) {
            if (deleteList.get(i).getObjectCondition().equalsIgnoreCase("*")) {
                String tableName = deleteList.get(i).getObjectName();
                if (!bRelease && tableName.equalsIgnoreCase("LDV_FIN_APPL")) {
                    bRelease = true;
                }
                ssTemp = "delete from " + tableName;
            } else {
                ssTemp = "delete from "
                        + deleteList.get(i).getObjectName()
                        + " where "
                        + (deleteList.get(i).getObjectCondition());
            }
            log.debug(ssTemp);
            statement.addBatch(ssTemp);
        }
        statement.executeBatch();
        statement.close();
        statement = null;
        log.debug("Metadata: data delete end");
    }

    /**
     * For each INSERT line, re-reads metaimp.dat to find the [TABLE] section and joins lines until
     * one ends with char 20. It drops that char and splits the record on ",\t" into values. Rows
     * whose values are all inline are batched per table; a row with any bound value is executed at
     * once. The method ends by running DML, writing elo_modify and committing.
     */
    public void sqlExecuteInserts() throws Exception {
        String SVSPR_APR = "SVSPR_APR";
        String sReadReal = "";
        Boolean isBinding = false;
        Boolean isFoundSVSPR_APR = false;
        int currentCounter;
        int oldCounter;
        int iCntForBinding;
        int NUM_FOR_MESSAGE = 20000;
        String sRead = "";
        log.debug("Metadata: data insert start {}", currentMetaImpDatFile.getAbsolutePath());
        currentCounter = 0;
        oldCounter = 0;
        for (int i = 0; i < insertList.size(); i++) {
            statement = null;
            try ( // read file and insert in batch mode
                    InputStream is = new FileInputStream(currentMetaImpDatFile);
                    InputStreamReader isr = new InputStreamReader(is, "windows-1251");
                    BufferedReader br = new BufferedReader(isr)) {
                isCatalog = false;
                isCatalogEnd = false;
                sReadReal = "";
                while ((sRead = br.readLine()) != null) {
                    if (sRead.equalsIgnoreCase("[" + insertList.get(i).getObjectName() + "]")) {
                        isCatalog = true;
                        continue;
                    }
                    if (isCatalog && sRead.equalsIgnoreCase("[END]")) {
                        isCatalogEnd = true;
                        break;
                    }
                    //Сборка многострочного текста.
                    if (isCatalog && !isCatalogEnd) {
                        sReadReal = sReadReal + sRead;
                        // a record ends with the byte 0x14
                        byte[] rr = sRead.getBytes();
                        // An empty line, or one not ending in the terminator, is kept and joined
                        // with the following lines into one record.
                        if (rr.length == 0 || rr[rr.length - 1] != (char) 20) {
                            continue;
                        }
                        sReadReal = sReadReal.substring(0, sReadReal.length() - 1);
                        // For example, "'A',\t1,\t'B'" becomes the values 'A', 1 and 'B', which
                        // keep their quotes for inline use.
                        List<String> myList = new ArrayList<String>(Arrays.asList(sReadReal.split(",\t")));
                        if (myList.isEmpty()) {
                            continue;
                        }
                        //запрос подготовки для вставки
                        isBinding = false;
                        String stringForValuesInsideInsert = "";
                        for (int iList = 0; iList < myList.size(); iList++) {
                            if (iList > 0) {
                                stringForValuesInsideInsert = stringForValuesInsideInsert + ", ";
                            }
                            myList.set(iList, myList.get(iList).trim());
                            // Values of at most 300 chars, or that start with '{', are written
                            // into the SQL text; longer values become ? parameters.
                            if (checkSpecialSymbolInsideMeta(myList.get(iList))) {
                                stringForValuesInsideInsert = stringForValuesInsideInsert
                                        + replaceSpecialSymbols(myList.get(iList), false);
                            } else {
                                stringForValuesInsideInsert = stringForValuesInsideInsert + "?";
                                isBinding = true;
                            }
                        }
                        // Tables missing from myParam get an empty column list, so the statement
                        // relies on the table's column order.
                        ssTemp = "insert into "
                                + insertList.get(i).getObjectName()
                                + get_param(insertList.get(i).getObjectName())
                                + " values ("
                                + stringForValuesInsideInsert
                                + ")";

                        currentCounter++;
                        // получение PreparedStatement и выполнение вставки
                        if (false == isBinding) {
                            if (null == statement) {
                                statement = myConn.createStatement();
                            }
                            statement.addBatch(ssTemp);
                        } else {
                            //готовим строку для вставки, с учетом bind variables
                            preparedStatement = myConn.prepareStatement(ssTemp);
                            //добавляем значения для bind variables
                            iCntForBinding = 0;
                            for (String meta : myList) {
                                if (checkSpecialSymbolInsideMeta(meta)) {
                                    continue;
                                }
                                // Bound values are always longer than 300 chars, so charAt(0)
                                // exists. The surrounding quotes are stripped because a parameter
                                // needs no SQL quoting.
                                if (meta.charAt(0) == '\'' && meta.charAt(meta.length() - 1) == '\'') {
                                    meta = meta.substring(1, meta.length() - 1);
                                }
                                preparedStatement.setString(
                                        ++iCntForBinding,
                                        replaceSpecialSymbols(meta, true));
                            }
                            preparedStatement.execute();
                            preparedStatement.close();
                        }
                        sReadReal = "";
                    }
                }
            }
            // The batch of inline rows for this table runs once its section has been read.
            if (statement != null) {
                statement.executeBatch();
                statement.close();
                statement = null;
            }

            log.debug("Insert into DB PSD for table: {} ", insertList.get(i).getObjectName());
            if (insertList.get(i).getObjectName().equalsIgnoreCase(SVSPR_APR)) {
                isFoundSVSPR_APR = true;
            }
            // if >than 20000* rows inserted
            if (currentCounter - oldCounter > NUM_FOR_MESSAGE) {
                oldCounter = currentCounter;
                sendMessageToUI("Выполняется запись метаданных в таблицы БД: "
                        + getBeautyPercent(((i + 1) * 100) / insertList.size()) + "% ",
                        65);
            }
            // The final 100% message is sent only if at least one progress message was triggered
            // earlier.
            if (oldCounter > 0) {
                if (i == insertList.size() - 1) {
                    // if last parammeter for update insert table
                    sendMessageToUI("Выполняется запись метаданных в таблицы БД: 100% ",
                            95);
                }
            }
        }

        //выполняем запросы на обновление данных
        executeDML();

        log.debug("Metadata: data insert end");
        // This is always true here, because readMetaimpToArray leaves a non-empty version.
        if (versionMetadata.length() > 0) {
            try {
                insertEloModify();
            } catch (SQLException e) {
                log.info("Metadata: when inserting to elo_modify: {}", e.getMessage());
                // Retries once after 1.5 s. A second failure is only logged, and the commit still
                // proceeds.
                Thread.sleep(1500);
                try {
                    insertEloModify();
                } catch (SQLException ee) {
                    // версия метаданных не вставится, но это не критично
                    log.info("Metadata: 415: {}", ee.getMessage());
                }
            }
        }
        // This commits the pass's deletes, inserts, DML, elo_modify row and delta_metadata_modify
        // row together.
        myConn.commit();
        if (isFoundSVSPR_APR) {
            log.info("Metadata: calling service procedure nsiLoadService.updateLoadInfo for SVSPR_APR");
            // Runs after the commit, so the updated SVSPR_APR rows are already committed when
            // updateLoadInfo is called.
            nsiLoadService.updateLoadInfo("SVSPR_APR");
            isFoundSVSPR_APR = false;
        }
        log.debug("Metadata: update modify log end");
    }

    /**
     * write real timestamp meta version to elo_modify table
     *
     * @throws SQLException
     */
    private void insertEloModify() throws SQLException {
        // vermeta_tu holds the delta_metadata_modify id as text, which is "-1" when no id was
        // obtained.
        ssTemp = "insert into elo_modify (date_, verclient, vermeta, vermeta_tu) values ( current_timestamp, '11', ?, ?)";
        log.debug("Metadata (2): {} attr={}",
                ssTemp, versionMetadata);
        preparedStatement = myConn.prepareStatement(ssTemp);
        preparedStatement.setString(1, versionMetadata);
        preparedStatement.setString(2, idMetadataModify.toString());
        preparedStatement.execute();
        preparedStatement.close();
    }

    /**
     * Each stored statement is adapted by getSpecificSQL and added to one batch; nothing runs when
     * the list is empty.
     */
    public void executeDML() throws Exception {
        if (dmlList.size() == 0) {
            return;
        }
        log.debug("Metadata: data update start");
        statement = myConn.createStatement();
        for (String dml : dmlList) {
            // read command from string list
            // add to table
            log.debug("1: " + dml);
            log.debug("2: " + getSpecificSQL(dml));
            statement.addBatch(
                    getSpecificSQL(dml));
        }
        statement.executeBatch();
        statement.close();
        statement = null;
        log.debug("Metadata: data update end");
    }

    /**
     * initial properties for insert commands
     */
    private void initProp() {
        // Only the tables listed here get an explicit column list in generated INSERT statements.
        myParam = new Properties();
        myParam.put("LDV_LOGCTRL_CODE", "(CCODE, CDESC)");
        myParam.put("LDV_LOGCTRL_DATA",
                "(CCODE, SCODE, SDESC, FORM, B_DATE, ADD_INFO, DEACTIVATE, CALCULATE)");
        myParam.put("LDV_FIN_HEADER", "(CODE, STRCODE, B_DATE, KEY_R, VAL)");
        myParam.put("LDV_FIN_APPL",
                "(CODE, NAME, ANUMBER, REGLAMENT, B_DATE, ATYPE, DWSYNTAX, KOD_OT, NFORM, ADD_INFO)");
        myParam.put("LDV_FIN_STRING", "(CODE, STRCODE, NAME, AORDER, B_DATE, REFR, ARRCODE, ADD_INFO)");
        myParam.put("LDV_FIN_COLUMN",
                "(CODE, COLCODE, NAME, AORDER, B_DATE, FORMAT, ATYPE, ALIGNMENT, ARRCODE, AUTOHEIGHT, ADD_INFO)");
        myParam.put("LDV_FIN_CONSTL", "(CODE, STRCODE, VAL, B_DATE, KEY_R)");
        myParam.put("SVSPR_APR", "(BS2, AP, BS1, OPEN_, NAIM, AREA, PART, DCLOSE, DOPEN, COMMENTS)");
        myParam.put("ELO_SPR_ERR", "(ERRCOD, ERRTEXT, ERRTEXTOUT)");
        myParam.put("ELO_SPR_POST",
                "(POSTTYPE, POSTNAME, ENABLE_, DTYPE, KOD_OT, PATH_ID, VER_ELO, DATATYPE, SET_ECP_AUTO, PATH_SET)");
        myParam.put("ELO_SPR_POST_SUB", "(POSTTYPE, CODE, KOD_OT)");
        myParam.put("ELO_OKUD", "(KOD_OT_EXT, KOD_PRIL, OKUD, NAME_, ID_ISP, SCODE)");
        myParam.put("ELO_TABLES", "(TABLENAME, OPS, PR)");
        myParam.put("ELO_SPR_STATE", "(KOT_ST, NAME_ST)");
        myParam.put("ELO_TYPE_DOC", "(PTYPE_ID, PTYPE_NAME)");
    }

    /**
     * Sleeping 100 ms before reading the clock makes consecutive calls on one thread differ, since
     * the result counts 100 ms ticks less a fixed constant.
     */
    @SneakyThrows
    public static Long getUniq10Long() {
        Thread.sleep(100);
        return System.currentTimeMillis() / 100 - 16357883370L;
    }

    static final String METAIMP_DAT_FILENAME = "metaimp.dat";
    /**
     * Forbidden extensions
     */
    static final List<String> BAD_EXTENSIONS = List.of("EXE", "BAT", "CMD", "MSI", "COM", "VBS");

    /**
     * Checking extension in SAV-archive check on forbidden extenstions
     *
     * @param filename name of file of SAV-archive
     * @throws Exception with error description
     */
    private void checkBadExtension(String filename) throws Exception {
        // Only the part after the last dot is compared, ignoring case: "a.tar.exe" is rejected,
        // but "a.exe.txt" is not.
        for (String badExtension : BAD_EXTENSIONS) {
            if (FilenameUtils.getExtension(filename).equalsIgnoreCase(badExtension)) {
                log.error("Metadata: Found forbidden extension: " + badExtension);
                sendErrorToUI("Архив содержит файл недопустимого формата: "
                        + badExtension, 5);
                throw new Exception("Архив содержит файл недопустимого формата: "
                        + badExtension + ". Обратитесь к администратору!");
            }
        }
    }

    /**
     * insert into delta_metadata_modify
     *
     * @param dat (newDate)
     */
    public void addToMetadataModify(Date dat) {
        // Inserts a row for mainCabFile and keeps its generated id for insertEloModify. If no key
        // comes back, it falls back to the current max(id). Any SQL error leaves -1 without
        // stopping the run, and because the row is written in the open transaction, a rollback
        // removes it.
        if (mainCabFile == null) {
            log.info("No information of MainCabFile");
            return;
        }
        log.info("Information of MainCabFile: {}", mainCabFile.getAbsolutePath());
        try {
            final String sSql
                    = "insert into delta_metadata_modify (date_modify, file_name, file_size, file_date)"
                    + " values ( ?, ?, ?, ?)";
            // get current time
            OffsetDateTime odt = OffsetDateTime.now(ZoneOffset.UTC);
            preparedStatement = myConn.prepareStatement(sSql, Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setObject(1, odt);
            preparedStatement.setString(2, mainCabFile.getName());
            preparedStatement.setLong(3, mainCabFile.length());
            preparedStatement.setTimestamp(4, new Timestamp(dat.getTime()));
            preparedStatement.execute();
            ResultSet rs = null;
            try {
                preparedStatement.getGeneratedKeys();
                rs = preparedStatement.getGeneratedKeys();
                if (rs.next()) {
                    idMetadataModify = rs.getLong(1);
                    log.info(sSql + "Metadata: Generated PK=" + idMetadataModify);
                } else {
                    idMetadataModify = -1L;
                    log.info("Metadata: no generated PK");
                }
            } catch (SQLException e) {
                idMetadataModify = -1L;
                log.info("During of getting generation pk on delta_metadata_modify: " + e.getMessage());
            }
            preparedStatement.close();
            // The fallback takes whatever maximum id the table holds, read on the same connection
            // as the insert.
            if (idMetadataModify < 0) {
                log.info("Metadata: search of maximum id");
                preparedStatement = myConn.prepareStatement("select max(id) idMax from delta_metadata_modify");
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    idMetadataModify = resultSet.getLong(1);
                }
                resultSet.close();
                preparedStatement.close();
            }
        } catch (SQLException e) {
            idMetadataModify = -1L;
            log.error("Error during inserting to delta_metadata_modify: " + e.getMessage());
        }
    }

    /**
     * Returns an empty string for tables without a column list.
     */
    private String get_param(String key) {
        return myParam.getProperty(key, "");
    }

    /**
     * Both paths are made absolute and normalized before comparing. For example, base /f with more
     * "a/../../x" resolves to /x and is rejected, while "a/b" stays under /f and passes.
     */
    private static void checkInsideDir(String baseDir, String... more) throws Exception {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir, more).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            log.error("Metadata: path outside of folder {}: {}", base, target);
            throw new Exception("Недопустимый путь к файлу: " + String.join("/", more)
                    + ". Обратитесь к администратору!");
        }
    }

    /**
     * Returns false only for values longer than 300 chars that do not start with '{'; those values
     * are the ones bound as parameters.
     */
    private static boolean checkSpecialSymbolInsideMeta(String str) {
        if (str.length() > 300 && (str.length() > 0 && str.charAt(0) != '{')) {
            return false;
        }
        return true;
    }

    /**
     * For inline text, "'a'+chr(10)+'b'" becomes a quoted string with a newline. For binding, the
     * quotes are already gone: "a'+chr(10)+'b" becomes a, CRLF, b, and "it''s" becomes "it's".
     */
    private static String replaceSpecialSymbols(String str, Boolean forBinding) {
        if (forBinding) {
            return str.replace("'+chr(10)+'", "\r\n").replace("'+chr(9)+'", "\t").replace("''", "'");
        }
        return str.replace("'+chr(10)+'", "\n").replace("'+chr(9)+'", "\t");
    }

    /**
     * For example, 500 gives 1200 and 3000 gives 1000, the first division at or below 1200. For
     * 5000, the divisions by 2, 3 and 4 all stay above 1200, so the result is 5000/5 = 1000; 7000
     * gives 1400.
     */
    private static int getChunkSize(int listSize, int defaultSize) {
        final int MAX_CHUNKS = 5;
        if (listSize <= defaultSize) {
            // chank size is equals to list
            return defaultSize;
        }
        for (int ii = 2; ii < MAX_CHUNKS; ii++) {
            if (listSize > defaultSize && listSize / ii <= defaultSize) {
                // list is more 1200 and intermediate chank = (2,3,4..)
                return listSize / ii;
            }
        }
        return listSize / MAX_CHUNKS;
    }

    /**
     * correction of percent
     *
     * @param proc
     * @return
     */
    private static int getBeautyPercent(int proc) {
        // 99 becomes 100, 34 becomes 35 and 33 stays 33, so percents ending in 4 are rounded up to
        // the next multiple of 5.
        if (proc > 98) {
            return 100;
        }
        if (proc % 5 == 4) {
            return proc + 1;
        }
        return proc;
    }

    /**
     * send notice to front
     *
     * @param mess
     * @param progress
     */
    public void sendMessageToUI(final String mess, final int progress) {
        // Messages within one second of the last one sent are dropped, not queued.
        if ((System.currentTimeMillis() - this.lastTimeMillis) > 1000) {
            notificationService.sendMessage(NoticeTopic.METADATA_INFO, mess, Map.of("progress", progress));
            this.lastTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Resetting the timestamp makes error messages bypass the throttle.
     */
    private void sendErrorToUI(final String mess, final int progress) {
        this.lastTimeMillis = 0;
        sendMessageToUI(mess, progress);
    }

    /**
     * Check str in format ok="ok" NeedStr = ok and get value from str
     *
     * @param str
     * @param searchStr
     * @param defaultValue
     * @return String
     */
    public static String getValueFromStrPair(final String str, final String searchStr, final String defaultValue) {
        // For example, "VERSION_META = 1.2" with key VERSION_META gives "1.2". The default is
        // returned when there is no '=', when '=' is the first char or the last, when the key is
        // longer than the text before '=', or when the trimmed key differs. Thus VERSION_META_PREV
        // never matches VERSION_META.
        String ret = defaultValue;
        int pos = str.indexOf("=");
        if (pos <= 0 || searchStr.length() > pos || str.length() <= pos + 1) {
            return ret;
        }
        if (!searchStr.equalsIgnoreCase(str.substring(0, pos).trim())) {
            return ret;
        }
        ret = str.substring(pos + 1).trim();
        return ret;
    }

    /**
     * Deletes each unpack directory with its files, clears the busy flag, cleans tempDir and sends
     * the finish notice.
     */
    public void close() throws IOException {
        log.info("Metadata: finish of loading");
        for (File dir : dirsList) {
            metaDirService.deleteAllFilesFolder(dir.getAbsolutePath(), false);
            MetaDirService.deleteFile(dir);
        }
        isBusy = false;
        metaDirService.deleteAllFilesFolder(tempDir.getAbsolutePath(), false);
        notificationService.sendMessage(NoticeTopic.METADATA_INFO,
                "", Map.of("finish", true));
    }

    /**
     * The label is the clock modulo 1000000 ms, so labels repeat every 1000 seconds.
     */
    public static File getDirName(String pathName, String fileName) {
        long lpow = 1000000L;
        long timeLabel = System.currentTimeMillis() % lpow;
        return new File(pathName, FilenameUtils.getBaseName(fileName) + "." + String.valueOf(timeLabel));
    }

    /**
     * Applies only to an Oracle PSD database. It drops one trailing ';' and rewrites the first {ts
     * 'YYYY-MM-DD 00:00:00'} into TO_DATE('YYYY-MM-DD','YYYY-MM-DD'). A literal without exactly
     * one space after {ts, or with a time other than midnight, is left as it is.
     */
    public String getSpecificSQL(String sql) {
        if (!configService.isOracle(DbDest.PSD)) {
            return sql;
        }
        if (StringUtils.endsWith(sql, ";")) {
            sql = StringUtils.chop(sql);
        }
        Integer firstPos = sql.toLowerCase().indexOf("{ts");
        if (firstPos < 0) {
            return sql;
        }
        Integer secondPos = sql.indexOf(" 00:00:00'}", firstPos);
        if (secondPos < 0) {
            return sql;
        }
        return sql.substring(0, firstPos)
                + "TO_DATE("
                + sql.substring(firstPos + 4, secondPos)
                + "','YYYY-MM-DD')" + sql.substring(secondPos + 11);
    }
}
