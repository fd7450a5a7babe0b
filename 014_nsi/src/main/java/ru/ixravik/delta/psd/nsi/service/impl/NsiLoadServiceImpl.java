/*
 * Loads NSI reference files into their database tables and manages the source files around those
 * loads. loadNsi checks that the named NSI and its table exist, unpacks ZIP/ARJ sources into a
 * temporary directory through the 7-Zip service, and checks a dbf file's structure against the
 * table columns. It then hands the rows to NsiDataLoadService in replace or append mode and
 * records the outcome on the descriptor, and on full success also on the table entity. loadNsiFile
 * and loadNsiByName build a descriptor from an uploaded stream or from a file in the NSI
 * directory, create the description and table through createNsiDescTable when asked, then call
 * loadNsi. deleteNsiDataFiles and deleteNsi remove processed data files and source archives. Each
 * load or delete run is bracketed by logActionBegin/logActionEnd in LoggerService, and logger
 * calls stop once one of them fails.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.psd.nsi.dto.DbfField;
import ru.ixravik.delta.psd.nsi.dto.FileInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.dto.NsiStructInfo;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.nsi.exception.LoadWarningException;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidFileException;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidStructException;
import ru.ixravik.delta.psd.nsi.exception.NsiLoadException;
import ru.ixravik.delta.psd.nsi.service.NsiDataLoadService;
import ru.ixravik.delta.psd.nsi.service.NsiEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiFileService;
import ru.ixravik.delta.psd.nsi.service.NsiLoadService;
import ru.ixravik.delta.psd.nsi.service.NsiService;
import ru.ixravik.delta.psd.nsi.service.SevenZipArchiveService;
import ru.ixravik.delta.psd.nsi.util.DataLoad;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;

/**
 * Загрузка данных НСИ из файлов
 */
@Service
public class NsiLoadServiceImpl implements NsiLoadService {
    static private final Logger log = LoggerFactory.getLogger(NsiLoadServiceImpl.class);

    /**
     * Collaborators are injected once through the constructor and are never reassigned; the class
     * keeps no other state between calls.
     */
    private final ConfigService configService;
    private final NsiService nsiService;
    private final NsiFileService nsiFileService;
    private final NsiEntityService nsiEntityService;
    private final SevenZipArchiveService sevenZipArchiveService;
    private final NsiDataLoadService nsiDataLoadService;
    private final LoggerService loggerService;

    public NsiLoadServiceImpl(ConfigService configService, NsiService nsiService, NsiFileService nsiFileService,
                              NsiEntityService nsiEntityService, SevenZipArchiveService sevenZipArchiveService,
                              NsiDataLoadService nsiDataLoadService, LoggerService loggerService) {
        this.configService = configService;
        this.nsiService = nsiService;
        this.nsiFileService = nsiFileService;
        this.nsiEntityService = nsiEntityService;
        this.sevenZipArchiveService = sevenZipArchiveService;
        this.nsiDataLoadService = nsiDataLoadService;
        this.loggerService = loggerService;
    }

    /**
     * Загрузка данных для файла НСИ с указанным каталогом
     *
     * @param nsiDbfFile описатель файла НСИ
     * @param dir        каталог НСИ
     * @return результат загрузки по шагам
     */
    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public NsiDbfFile loadNsi(NsiDbfFile nsiDbfFile, ConfigService.NsiDir dir) {
        // Resolves the logical directory to a filesystem path through ConfigService and delegates,
        // so both overloads run the same steps.
        String path = configService.getPathNsi(dir);
        return loadNsi(nsiDbfFile, path);
    }

    /**
     * Загрузка данных для файла НСИ из указанного каталога
     *
     * @param nsiDbfFile описатель файла НСИ
     * @param path       путь к файлу НСИ
     * @return результат загрузки по шагам
     */
    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public NsiDbfFile loadNsi(NsiDbfFile nsiDbfFile, String path) {
        // Shared SLF4J pattern for the warning and error logs of both load branches, filled with
        // dbfName, tableName and the exception message.
        final String LOG_MSG = "loadNsi load {}/{}: {}";
        // If the logger cannot open an action, id stays 0 and logOk becomes false, which
        // suppresses every later logger call; the load itself still goes on.
        long id = 0;
        boolean logOk = true;
        try {
            id = loggerService.logActionBegin(PluginActions.PSD_NSI_LOAD);
        } catch (LogActionBeginException e){
            log.error("No Logger Service: {}", e.getMessage());
            logOk = false;
        }

        log.info("loadNsi: nsiTmpl '{}', nsiName '{}', actionID '{}', filename '{}', path '{}'",
                nsiDbfFile.getNsiTmpl(), nsiDbfFile.getNsiName(), id, nsiDbfFile.getDbfName(), path);
        log.debug("loadNsi NsiDbfFile: {}", nsiDbfFile);
        final String EVSOURCE = "Сервис NsiLoadService";
        final EventStates EVENTOK = EventStates.EXECUTED;
        final ActionStates ACTIONERROR = ActionStates.ACTION_ERROR;

        // actionState starts as EXECUTED and is only ever changed to ACTION_ERROR or WARNING;
        // logEndMsg collects the text that goes into the final action message and usually also
        // into the descriptor's reason.
        String msg = null;
        ActionStates actionState = ActionStates.EXECUTED;
        String logEndMsg = null;

        // 0. Проверяем справочник НСИ
        if (nsiDbfFile.getNsiName() == null) {
            // These early exits happen before any temporary directory exists, so they end the
            // action with ACTION_ERROR directly, return the descriptor with its reason set, and
            // leave the table entity untouched.
            log.error("loadNsi, Empty Nsi Name");
            msg = "Не задан справочник НСИ для загрузки";
            nsiDbfFile.setReason(msg);
            if (logOk) loggerService.logActionEnd(id, msg, ACTIONERROR);
            return nsiDbfFile;
        }
        // Finds the NSI description by name; null means no description is registered under that
        // name.
        DeltaNsiTable nsiTable = nsiService.getNsiTable(nsiDbfFile.getNsiName());

        if (nsiTable == null) {
            log.error("loadNsi, Unknown Nsi Name '{}'", nsiDbfFile.getNsiName());
            msg = String.format("Неизвестный справочник НСИ для загрузки '%s'", nsiDbfFile.getNsiName());
            nsiDbfFile.setReason(msg);
            if (logOk) loggerService.logActionEnd(id, msg, ACTIONERROR);
            return nsiDbfFile;
        }

        // A registered description is not enough: the physical table named by tabName must also
        // exist, otherwise loading stops here.
        if (!nsiService.checkNsiTable(nsiTable.getTabName())) {
            log.error("loadNsi, checkNsiTable, Table not exists '{}'", nsiTable.getTabName());
            msg = String.format("Таблица НСИ '%s' не существует", nsiTable.getTabName());
            nsiDbfFile.setReason(msg);
            if (logOk) loggerService.logActionEnd(id, msg, ACTIONERROR);
            return nsiDbfFile;
        }

        msg = String.format("Проверено описание НСИ '%s'", nsiDbfFile.getNsiTitle());
        // The && short-circuits, so once logOk is false no further events are sent; a false result
        // from logEvent likewise switches off all later logging, including logActionEnd.
        logOk = logOk && loggerService.logEvent(id, msg, EVSOURCE, EVENTOK);

        // 1. разархивация
        File dbfOutFile = null;
        // lastName and loadRows are filled in during the steps below and are only written to the
        // table entity if the whole run ends as EXECUTED.
        String tableName = nsiTable.getTabName();
        String dbfName = nsiDbfFile.getDbfName();
        String lastName = "";
        int loadRows = 0;
        // Every failure in this switch sets ACTION_ERROR and breaks out, which makes step 2 skip
        // all work; for DBF and XML sources, path and dbfOutFile stay unchanged, so dbfOutFile
        // stays null.
        switch (nsiDbfFile.getSourceType()) {
            case "ZIP":
            case "ARJ":
                // The archive name in getSource() is resolved relative to the NSI directory given
                // by path.
                File archFile = Paths.get(path, nsiDbfFile.getSource()).toFile();
                log.debug("loadNsi, archFile: {}", archFile.getAbsolutePath());
                if (!archFile.exists()) {
                    log.error("loadNsi, archFile not exists: {}", archFile.getAbsolutePath());
                    logEndMsg = String.format("Файл архива НСИ '%s' не существует", dbfName);
                    nsiDbfFile.setReason(logEndMsg);
                    actionState = ACTIONERROR;
                    break;
                }
                try {
                    // Each call gets its own temporary directory; the expected dbf file is
                    // tempDir/dbfName, and unpackFile receives the directory and name of both the
                    // archive and the target separately.
                    File tempDir = Files.createTempDirectory("nsi").toFile();
                    log.info("loadNsi, unpackFile tempDir: {}", tempDir.getAbsolutePath());
                    dbfOutFile = Paths.get(tempDir.getAbsolutePath(), dbfName).toFile();
                    log.info("loadNsi, unpackFile dbfOutFile: {}", dbfOutFile.getAbsolutePath());
                    FileInfo result = sevenZipArchiveService.unpackFile(archFile.getParent(),
                            archFile.getName(),
                            dbfOutFile.getParent(),
                            dbfOutFile.getName());
                    log.info("loadNsi, unpackFile result: {}", result.toString());
                    // An invalid FileInfo carries the unpacker's message, which is copied into
                    // both the log and the reason.
                    if (!result.isValid()) {
                        log.error("loadNsi, unpackFile error: {}/{}: {}", dbfName, archFile.getName(), result.getMsg());
                        logEndMsg = String.format("Ошибка разархивирования %s/%s: %s", dbfName,
                                archFile.getName(), result.getMsg());
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ACTIONERROR;
                        break;
                    }
                    // Unpacking can report success without producing the requested entry, so the
                    // file's existence is checked separately to detect a dbf name that is not in
                    // the archive.
                    if (!dbfOutFile.exists()) {
                        log.error("loadNsi, dbfOutFile not exsts: {}", dbfOutFile.getAbsolutePath());
                        logEndMsg = String.format("Файл '%s' не найден в архиве", dbfName);
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ACTIONERROR;
                        break;
                    }
                    msg = String.format("Файл с НСИ '%s' разархивирован из архива '%s'",
                            dbfName, archFile.getAbsolutePath());
                    logOk = logOk && loggerService.logEvent(id, msg, EVSOURCE, EVENTOK);
                } catch (Exception e) {
                    log.error("loadNsi, unpackFile error {}: {}", archFile.getName(), e.getMessage());
                    logEndMsg = String.format("Ошибка при распаковке архива НСИ '%s'", e.getMessage());
                    nsiDbfFile.setReason(logEndMsg);
                    actionState = ACTIONERROR;
                    break;
                }
                // From here on, path points at the temporary directory, so the structure check and
                // the loader read the unpacked file. The archive name becomes a prefix: source
                // "a.zip" with dbfName "a.dbf" gives lastName "a.zip/a.dbf", while a plain DBF
                // source gives just "a.dbf".
                path = dbfOutFile.getParent();
                lastName = nsiDbfFile.getSource() + "/";
                break;

            // Plain files are read in place from path; nothing needs unpacking.
            case "DBF":
            case "XML":
                break;

            // An unrecognised source type fails the run before any file is touched.
            default:
                log.error("loadNsi unknown source {}/{}", nsiDbfFile.getSource(), nsiDbfFile.getSourceType());
                logEndMsg = String.format("Неизвестный тип источника %s", nsiDbfFile.getSourceType());
                nsiDbfFile.setReason(logEndMsg);
                actionState = ACTIONERROR;
        }

        // 2. Проверка структуры
        check:
        if (actionState != ACTIONERROR) {
            // The switch is on the data format (getNsiType), not the source type. Only DBF gets a
            // structure check, XML passes unchecked, and the labelled break leaves the whole step,
            // so no columns are collected and nothing is loaded.
            switch (nsiDbfFile.getNsiType()) {
                case "DBF":
                    try {
                        // isTmpl=false compares the file against the live table's columns rather
                        // than a template's.
                        checkStructIncludes(tableName, new File(path, dbfName), false);
                    } catch (NsiInvalidStructException e) {
                        log.error("loadNsi check struct {}/{}: {}", tableName, dbfName, e.getMessage());
                        logEndMsg = String.format("Проверка структуры: %s", e.getMessage());
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ACTIONERROR;
                        break check;
                    }
                    msg = String.format("Проверена структура файла с НСИ '%s'", nsiDbfFile.getNsiTitle());
                    logOk = logOk && loggerService.logEvent(id, msg, EVSOURCE, EVENTOK);
                    break;

                case "XML":
                    // пока не работаем
                    break;

                default:
                    log.error("loadNsi unknown data type {}/{}: {}", dbfName, tableName, nsiDbfFile.getNsiType());
                    logEndMsg = String.format("Неизвестный тип данных НСИ %s", nsiDbfFile.getNsiType());
                    nsiDbfFile.setReason(logEndMsg);
                    actionState = ACTIONERROR;
                    break check;
            }

            // The loader gets the table's column set minus the columns this table ignores, so
            // ignored columns are not filled from the file.
            Set<String> cols = nsiDataLoadService.getNsiColumnSet(tableName);
            cols.removeAll(nsiService.getTableIgnoredCols(tableName));
            log.trace("loadNsi, set cols {} ({}): {}", tableName, cols.size(), cols.toString());
            // Completes lastName with the dbf name after any archive prefix.
            lastName += dbfName;

            // от типа загрузки "заменить" или "добавить" зависит, с какими записями сравниваем
            switch (nsiDbfFile.getLoadtype()) {
                // REPLACE and CREATE share one branch and pass false as the last loader flag.
                // loadRows becomes the count the loader returns, which the reason reports as
                // replaced records.
                case "REPLACE":
                case "CREATE":
                    try {
                        int rows = nsiDataLoadService.loadDatafileOptionDelete(path, nsiDbfFile,
                                nsiTable, nsiDbfFile.getTmplName(), cols,
                                false);
                        loadRows = rows;
                        nsiDbfFile.setLoaded(true);
                        logEndMsg = String.format("Загружено (заменено) записей: %d", rows);
                        nsiDbfFile.setReason(logEndMsg);
                        msg = String.format("Загружены данные из файла НСИ '%s' (%s) из источника '%s'",
                                dbfName, nsiDbfFile.getLoadtype(), nsiDbfFile.getSourceId());
                        logOk = logOk && loggerService.logEvent(id, msg, EVSOURCE, EVENTOK);
                    } catch (LoadWarningException e) {
                        // A LoadWarningException ends the action as WARNING: the descriptor still
                        // counts as loaded at the end, but the table entity keeps its previous
                        // load statistics. Breaking from the catch leaves the switch just as the
                        // normal path does.
                        log.warn(LOG_MSG, dbfName, tableName, e.getMessage());
                        logEndMsg = e.getMessage();
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ActionStates.WARNING;
                        break;
                    } catch (Exception e) {
                        // The exception is passed after the three placeholder arguments, so SLF4J
                        // logs its stack trace as well as the message.
                        log.error(LOG_MSG, dbfName, tableName, e.getMessage(), e);
                        logEndMsg = String.format("Ошибка загрузки: %s", e.getMessage());
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ACTIONERROR;
                        break;
                    }
                    break;

                // APPEND passes true as the last loader flag, and loadRows is the table's total
                // row count afterwards rather than the added count; for example, adding 50 rows to
                // 1000 gives the reason "Добавлено записей: 50, всего записей: 1050" and loadRows
                // 1050.
                case "APPEND":
                    try {
                        int rows = nsiDataLoadService.loadDatafileOptionDelete(path, nsiDbfFile,
                                nsiTable, nsiDbfFile.getTmplName(), cols,
                                true);
                        int allrows = nsiService.getNsiRows(nsiTable);
                        loadRows = allrows;
                        nsiDbfFile.setLoaded(true);
                        logEndMsg = String.format("Добавлено записей: %d, всего записей: %d", rows, allrows);
                        nsiDbfFile.setReason(logEndMsg);
                        msg = String.format("Добавлены данные из файла НСИ '%s' (%s) из источника '%s'",
                                dbfName, nsiDbfFile.getLoadtype(), nsiDbfFile.getSourceId());
                        logOk = logOk && loggerService.logEvent(id, msg, EVSOURCE, EVENTOK);
                    } catch (LoadWarningException e) {
                        log.warn(LOG_MSG, dbfName, tableName, e.getMessage());
                        logEndMsg = e.getMessage();
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ActionStates.WARNING;
                        break;
                    } catch (Exception e) {
                        log.error(LOG_MSG, dbfName, tableName, e.getMessage(), e);
                        logEndMsg = String.format("Ошибка загрузки: %s", e.getMessage());
                        nsiDbfFile.setReason(logEndMsg);
                        actionState = ACTIONERROR;
                        break;
                    }
                    break;

                // An unrecognised load type fails the run after the structure check has already
                // passed.
                default:
                    log.error("loadNsi unknown load type {}/{}: {}", dbfName, tableName, nsiDbfFile.getLoadtype());
                    logEndMsg = String.format("Неизвестный тип загрузки %s", nsiDbfFile.getLoadtype());
                    nsiDbfFile.setReason(logEndMsg);
                    actionState = ACTIONERROR;
                    break;
            }
        }

        // Runs on every path that reaches here, success or failure, so the unpacked file and its
        // temporary directory do not outlive the call; for DBF and XML sources dbfOutFile is still
        // null.
        FileUtil.delTempFileAndDir(dbfOutFile);

        // The action's closing message combines the NSI title, the NSI name and whatever logEndMsg
        // the steps left.
        msg = String.format("НСИ '%s' (%s): %s", nsiDbfFile.getNsiTitle(), nsiDbfFile.getNsiName(), logEndMsg);
        if (logOk) loggerService.logActionEnd(id, msg, actionState);
        // Overrides the setLoaded(true) made inside the load branches: the descriptor counts as
        // loaded for EXECUTED or WARNING and as not loaded for ACTION_ERROR, and the warn flag
        // marks the WARNING case.
        nsiDbfFile.setLoaded(actionState == ActionStates.EXECUTED || actionState == ActionStates.WARNING);
        nsiDbfFile.setWarn(actionState == ActionStates.WARNING);

        // фиксируем последнюю нормальную загрузку
        if (actionState == ActionStates.EXECUTED) {
            // Only a fully successful run updates the entity's last-load data. Math.toIntExact
            // throws ArithmeticException if the file length does not fit in an int, and at that
            // point the logger action has already been closed.
            nsiTable.setLastName(lastName);
            nsiTable.setLastLen(Math.toIntExact(nsiDbfFile.getDbfLen()));
            nsiTable.setLoadRows(loadRows);
            nsiTable.setLastDate(nsiDbfFile.getDbfDate());
            nsiTable.setNsiDate(nsiDbfFile.getNsiDate());
            nsiEntityService.updateNsiTableLoad(nsiTable);
        }
        // When the configured value "nsiname.fail" equals this NSI name, a RuntimeException is
        // thrown after all work is done. Under Spring's default rules this rolls back the
        // transaction, and when the call comes from loadNsiFile, that method's catch marks the
        // transaction rollback-only.
        String nsiNameFail = configService.getAppDeltaKoConfigValue("nsiname.fail");
        if (nsiNameFail != null && nsiNameFail.equals(nsiDbfFile.getNsiName()))
            throw new RuntimeException(String.format("Тестовая ошибка загрузки НСИ '%s'", nsiDbfFile.getNsiName()));
        return nsiDbfFile;
    }

    /**
     * Создание таблицы НСИ
     * @param nsiDbfFile описатель файла НСИ
     * @return признак успешности
     */
    @Override
    public boolean createNsiDescTable(NsiDbfFile nsiDbfFile){
        // A descriptor that does not ask for creation needs nothing created, so true lets callers
        // go straight on to loading.
        if (!nsiDbfFile.isTocreate()) return true;
        // The description is created first, and the lookup by NSI name that follows supplies the
        // physical table name that createVirtNsiTable needs.
        boolean res = nsiService.createVirtNsiDesc(nsiDbfFile);
        DeltaNsiTable nsiTable = nsiService.getNsiTable(nsiDbfFile.getNsiName());
        // A failed description creation and a failed lookup after a successful creation both end
        // in the same "description" error reason.
        if (res && nsiTable != null) {
            // Creates the physical table from the template named by getTmplName(); on failure the
            // reason names both the table and the template.
            res = nsiService.createVirtNsiTable(nsiDbfFile.getTmplName(), nsiTable.getTabName());
            if (!res) {
                log.error("createNsiDescTable, Error creating table '{}/{}'", nsiDbfFile.getTmplName(), nsiTable.getTabName());
                nsiDbfFile.setReason(String.format("Ошибка при создании таблицы НСИ '%s' по шаблону '%s'",
                        nsiTable.getTabName(), nsiDbfFile.getTmplName()));
                return false;
            }
        } else {
            log.error("createNsiDescTable, Error creating desc '{}'", nsiDbfFile.getNsiName());
            nsiDbfFile.setReason(String.format("Ошибка при создании описания НСИ '%s' по шаблону",
                    nsiDbfFile.getNsiName()));
            return false;
        }
        return true;
    }

    /**
     * Удаление файлов, которые были обработаны
     *
     * @param nsiDataFileList список дескрипторов файлов НСИ
     * @return список обработанных файлов
     */
    @Override
    public List<NsiDataFile> deleteNsiDataFiles(List<NsiDataFile> nsiDataFileList) {
        // неудаленные файлы исключаются из списка
        nsiDataFileList.removeIf(file -> {
            // The entry is removed from the caller's list, which is changed in place and also
            // returned, when its file still exists after delete(). The delete result itself is not
            // used; only existence decides, so files that were already missing stay in the list.
            File dataFile = Paths.get(file.getPathName(), file.getDataFilename()).toFile();

            dataFile.delete();
            return dataFile.exists();
        });
        return nsiDataFileList;
    }

    /**
     * Удаление архивов НСИ
     *
     * @param nsiDbfFileList список дескрипторов файлов НСИ
     * @return список обработанных файлов
     */
    @Override
    public List<NsiDbfFile> deleteNsi(List<NsiDbfFile> nsiDbfFileList) {
        // список в журнал
        AtomicBoolean logOk = new AtomicBoolean(true);
        // beginId is -1 when the logger is unavailable; id is a separate final copy so the lambdas
        // below can use it.
        long beginId;
        try {
            beginId = loggerService.logActionBegin(PluginActions.PSD_NSI_DELETE);
        } catch (LogActionBeginException e){
            log.error("No Logger Service: {}", e.getMessage());
            beginId = -1;
            logOk.set(false);
        }
        long id = beginId;
        final String EVSOURCE = "Сервис NsiService";
        final EventStates EVENTOK = EventStates.EXECUTED;
        final EventStates EVENTWARN = EventStates.WARNING;

        final String delMsg = "Источник удален";

        // Sources are resolved against the root NSI directory from the argument-free getPathNsi().
        String path = configService.getPathNsi();

        String msg = null;
        // result keeps only the selected descriptors, in input order; unselected ones are neither
        // deleted nor returned.
        List<NsiDbfFile> result = new ArrayList<>();

        // список на удаление
        Set<String> files = new HashSet<>();
        // files collects sources to delete and excludeFiles collects sources that must stay. Both
        // are sets, so a source shared by several descriptors appears once.
        Set<String> excludeFiles = new HashSet<>();

        // список файлов на удаление
        nsiDbfFileList.forEach(file -> {
            // A source is deleted only if every selected descriptor from it was loaded. If a.zip
            // has one loaded and one unloaded selected entry, it lands in both sets and the
            // removeAll below keeps it on disk.
            if (file.isSelected()) {
                result.add(file);
                if (file.isLoaded())
                    files.add(file.getSource());
                else excludeFiles.add(file.getSource());
            }
        });

        // исключаем источники, в которых есть незагруженные файлы
        files.removeAll(excludeFiles);

        msg = "Сформирован список файлов-источников для удаления";
        logOk.set(logOk.get() && loggerService.logEvent(id, msg, EVSOURCE, EVENTOK));
        // The cleared set is reused to hold absolute paths of failed deletions, so the warning is
        // logged once per file even when several descriptors share that source.
        excludeFiles.clear();

        // Lambdas need effectively final variables, so the counter and the logging flag live in
        // atomic holders.
        AtomicInteger delCnt = new AtomicInteger();

        // удаляем
        result.forEach(file -> {
            // For descriptors sharing a source, the first one deletes the file and the later ones
            // find it gone and take the non-existence branch, so all of them get the delete
            // reason; delCnt counts files, not descriptors.
            if (files.contains(file.getSource())) {
                File nsiFile = Paths.get(path, file.getSource()).toFile();
                log.info("Source file to remove '{}'", nsiFile.getAbsolutePath());
                // A file that exists but is not writable is left in place with no reason and no
                // event.
                boolean fe = nsiFile.exists();
                boolean fw = nsiFile.canWrite();
                if (fe && fw) {
                    boolean fd = nsiFile.delete();
                    log.debug("Source file delete '{}'", fd);
                    if (fd) {
                        delCnt.addAndGet(1);
                        log.debug("Source file '{}' removed", nsiFile.getAbsolutePath());
                        logOk.set(logOk.get() && loggerService.logEvent(id, String.format("Удален файл-источник НСИ '%s'", file.getSourceId()), EVSOURCE, EVENTOK));
                        file.setReason(delMsg);
                        // если не удался и еще не учтен
                    } else if (!excludeFiles.contains(nsiFile.getAbsolutePath())){
                        excludeFiles.add(nsiFile.getAbsolutePath());
                        log.warn("Source file '{}' can't removed", nsiFile.getAbsolutePath());
                        logOk.set(logOk.get() && loggerService.logEvent(id, String.format("Файл-источник НСИ '%s' не может быть удален", file.getSourceId()), EVSOURCE, EVENTWARN));
                    }
                    // если не удален, значит больше не существует
                } else if (!nsiFile.exists())
                    file.setReason(delMsg);
            }
        });

        msg = String.format("Удалено файлов-источников НСИ: %d", delCnt.get());
        // The action always closes as EXECUTED with the number of deleted files; failed deletions
        // only show up as WARNING events.
        if (logOk.get()) loggerService.logActionEnd(id, msg, ActionStates.EXECUTED);
        return result;
    }

    /**
     * Метод для загрузки файла НСИ из потока с сохранением во временный каталог
     *
     * @param nsi        ожидаемое кодовое имя НСИ
     * @param filename   имя загружаемого файла
     * @param filedt     дата файла
     * @param filesize   размер файла
     * @param is         поток с содержимым файла
     * @return описатель файла НСИ
     */
    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public NsiDbfFile loadNsiFile(String nsi, String filename, Date filedt,
                                  long filesize, InputStream is){
        final String FILE_COPY_ERROR = "Ошибка при копировании файла НСИ '%s': %s";
        final String FILE_SIZE_ERROR = "Скопировано '%d', ожидается '%d'";
        final String NSI_MISMATCH = "Файл с данными '%s' (для НСИ '%s') не соответствует требуемой НСИ '%s'";
        final String NSI_UNKNOWN = "Файл с данными '%s' не соответствует никакой поддерживаемой НСИ";
        final String FILE_NAME_ERROR = "Недопустимое имя файла '%s'";

        // A non-null error marks the exception path and is applied to the descriptor after the
        // finally block.
        String error = null;
        Path outfile = null;
        NsiDbfFile nsiDbfFile = null;
        try {
            // Each upload gets a fresh temporary directory so files from different calls do not
            // collide.
            Path tempDir = Files.createTempDirectory("nsi");
            // After normalising, the target's parent must be exactly tempDir: "okv.dbf" passes,
            // while "sub/okv.dbf" (parent tempDir/sub) or "../okv.dbf" (parent above tempDir) is
            // rejected.
            Path target = tempDir.resolve(filename).normalize();
            if (!tempDir.equals(target.getParent())) {
                // outfile is still null here, so the finally block would not remove the directory;
                // it is deleted before throwing.
                FileUtil.delete(tempDir.toFile());
                throw new IOException(String.format(FILE_NAME_ERROR, filename));
            }
            outfile = target;
            // The number of bytes copied must equal the declared size; a mismatch goes to the
            // catch below like any other failure.
            long copied = Files.copy(is, outfile, StandardCopyOption.REPLACE_EXISTING );
            if (copied != filesize)
                throw new IOException(String.format(FILE_SIZE_ERROR, copied, filesize));

            // делаем аналог NsiDataFile от NsiFileService
            NsiDataFile nsiDataFile = new NsiDataFile();
            // Builds the same kind of descriptor that directory scanning produces, pointing at the
            // temporary copy and marked selected, and passes it as both arguments to
            // getDatafileDesc.
            nsiDataFile.setPathName(outfile.getParent().toString());
            nsiDataFile.setDataFilename(filename);
            nsiDataFile.setFileDate(filedt);
            nsiDataFile.setFileLen(filesize);
            nsiDataFile.setFileType(FileUtil.getFileExtUpper(filename));
            nsiDataFile.setSelected(true);
            log.trace("loadNsiFile NsiDataFile: {}", nsiDataFile);

            nsiDbfFile = nsiService.getDatafileDesc(nsiDataFile, nsiDataFile);
            // A descriptor that cannot be loaded is returned as is; a generic "unknown NSI" reason
            // is added only if getDatafileDesc left none.
            if (!nsiDbfFile.isCanload()) {
                if (nsiDbfFile.getReason() == null) {
                    nsiDbfFile.setReason(String.format(NSI_UNKNOWN, filename));
                    log.error("loadNsiFile nsi unknown {}", nsiDbfFile.getNsiName());
                }
                return nsiDbfFile;
            }
            // The file must map to the NSI the caller asked for; a null nsi throws
            // NullPointerException here, which the catch below turns into an error.
            if (!nsi.equals(nsiDbfFile.getNsiName())) {
                nsiDbfFile.setCanload(false);
                nsiDbfFile.setReason(String.format(NSI_MISMATCH, filename, nsiDbfFile.getNsiName(), nsi));
                log.error("loadNsiFile nsi mismatch {}/{}", nsi, nsiDbfFile.getNsiName());
                return nsiDbfFile;
            }

            // If creation fails, the descriptor is returned with the reason createNsiDescTable
            // set. loadNsi is called on this, so it runs inside this method's transaction rather
            // than through its own proxied annotation.
            if (createNsiDescTable(nsiDbfFile))
                nsiDbfFile = this.loadNsi(nsiDbfFile, outfile.getParent().toString());

        } catch (Exception e){
            // Every exception, including ones thrown from loading, is reported with the copy-error
            // wording together with its message.
            error = String.format(FILE_COPY_ERROR, filename, e.getMessage());
            log.error("loadNsiFile error: {}", error, e);
            // currentTransactionStatus needs an active transaction, which the @Transactional
            // annotation provides when this method is called through the Spring proxy;
            // rollback-only undoes any description, table or data changes made so far.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        } finally {
            // Also runs after the early returns, removing the temporary directory and the uploaded
            // copy; the unpacking directory created by loadNsi is cleaned up inside loadNsi.
            if (outfile != null)
                FileUtil.delete(outfile.getParent().toFile());
        }
        // If the failure came before a descriptor existed, an empty one is created so the caller
        // always gets canload=false and the error text.
        if (error != null) {
            if (nsiDbfFile == null)
                nsiDbfFile = new NsiDbfFile();
            nsiDbfFile.setCanload(false);
            nsiDbfFile.setReason(error);
        }
        log.trace("loadNsiFile NsiDbfFile result: {}", nsiDbfFile);
        return nsiDbfFile;
    }

    /**
     * Чтение описания файла dbf в каталоге НСИ
     * @param dbfname имя dbf-файла
     * @return описатель файла НСИ
     */
    @Override
    public NsiDbfFile getNsiDbfFile(String dbfname){
        // Returns null rather than a descriptor when the file is not in the root NSI directory.
        String nsiPath = configService.getPathNsi();
        File dbffile = Paths.get(nsiPath, dbfname).toFile();
        if (!dbffile.exists()) return null;
        NsiDataFile nsiDataFile = new NsiDataFile();
        nsiDataFile.setPathName(nsiPath);
        nsiDataFile.setDataFilename(dbffile.getName());
        nsiDataFile.setFileType(FileUtil.getFileExtUpper(dbffile.getName()));
        nsiDataFile.setFileDate(new Date(dbffile.lastModified()));
        nsiDataFile.setFileLen(dbffile.length());
        // The type is set to DBF regardless of the extension-based value set above.
        nsiDataFile.setFileType("DBF");

        return nsiService.getDatafileDesc(nsiDataFile, nsiDataFile);
    }
    /**
     *
     * Загрузка файла НСИ по имени с созданием таблицы НСИ, если требуется.
     *
     * @param filename имя файла НСИ с данными в каталоге НСИ
     * @throws NsiInvalidFileException файл не существует
     * @throws NsiInvalidStructException описание не создается и не найдено
     * @throws NsiLoadException ошибки загрузки
     */
    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public void loadNsiByName(String filename) throws NsiInvalidFileException, NsiInvalidStructException, NsiLoadException {
        final String NSI_NOT_EXISTS = "Файл НСИ '%s' не найден";

        // The existence check comes first so a missing file produces NsiInvalidFileException
        // instead of a failure deeper in the descriptor lookup.
        File file = getNsiFile(filename);
        if (file == null)
            throw new NsiInvalidFileException(String.format(NSI_NOT_EXISTS, filename));

        // получаем дескриптор файла и его описатель
        NsiDataFile nsiDataFile = nsiFileService.getNsi(filename);
        // The scanned descriptor is passed as both arguments, as in loadNsiFile.
        NsiDbfFile nsiDbfFile = nsiService.getDatafileDesc(nsiDataFile, nsiDataFile);
        // Loads from the ROOT directory after creating the description and table when requested.
        // If creation fails, loading is skipped, and the loaded flag checked below decides whether
        // NsiLoadException is thrown with the descriptor's reason.
        if (createNsiDescTable(nsiDbfFile))
            nsiDbfFile = this.loadNsi(nsiDbfFile, ConfigService.NsiDir.ROOT);

        // проверяем результат загрузки
        if (!nsiDbfFile.isLoaded())
            throw new NsiLoadException(nsiDbfFile.getReason());
    }



    /**
     * Обновляет данные учета загрузок из фактических данных
     * @param tabName имя таблицы НСИ
     */
    @Override
    public void updateLoadInfo(String tabName) {
        // Looks the entity up by physical table name, not by NSI name; an unknown table is only
        // logged.
        DeltaNsiTable nsiTable = nsiService.getNsiTableByTable(tabName);
        if (nsiTable == null) {
            log.error("updateLoadInfo, unknown NSI table '{}'", tabName);
            return;
        }
        // Only tables whose flags contain "M" are updated; null flags or flags without "M" leave
        // everything unchanged.
        if (nsiTable.getFlags() == null || !nsiTable.getFlags().contains("M")){
            log.error("updateLoadInfo, invalid NSI '{}'", nsiTable.getNsiName());
            return;
        }

        // обновляем данные загрузки
        nsiService.updateColumnLen(nsiTable);
        // Column lengths are refreshed first, then the row count is re-read from the table, and
        // both are saved through updateNsiTableLoad.
        nsiTable.setLoadRows(nsiService.getNsiRows(nsiTable));
        nsiEntityService.updateNsiTableLoad(nsiTable);
    }

    /**
     * Ищет файл по имени в каталоге НСИ
     * @param filename имя файла
     * @return дескриптор файла, или null, если файла нет
     */
    private File getNsiFile(String filename){
        String nsiPath = configService.getPathNsi();

        File file = Paths.get(nsiPath, filename).toFile();
        // Existence is the only check; the File is built from the configured root NSI path and the
        // given name.
        if (!file.exists()) return null;
        return file;
    }

    /**
     * Проверка структуры таблицы или шаблона макета данных и файла данных
     *
     * @param table   таблица или шаблон макета данных
     * @param dbfFile файл данных или макета
     * @param isTmpl  признак проверки по шаблону
     * @throws NsiInvalidStructException ошибка: несоответствие структуры данных
     */
    private void checkStructIncludes(String table, File dbfFile, boolean isTmpl) throws NsiInvalidStructException {
        NsiStructInfo nsiStructInfo;
        log.debug("checkStructIncludes, {} '{}', file '{}'", isTmpl ? "tmpl" : "table", table, dbfFile.getName());
        // isTmpl chooses whether the expected columns come from the template description or from
        // the table.
        List<NsiColumnInfo> nsiColumnInfoList = isTmpl
                ? nsiEntityService.listNsiColumnInfoByNsitmpl(table)
                : nsiEntityService.listNsiColumnInfoByTable(table);
        // исключаем колонки, которые не пришли в файле
        Set<String> ignoredCols = nsiService.getTableIgnoredCols(table);
        // Ignored and virtual columns are dropped from the expected list because they do not come
        // from the file, so their absence would otherwise be reported as missing columns.
        ignoredCols.addAll(nsiDataLoadService.getVirtualCols());
        List<NsiColumnInfo> filteredNsiColumnInfoList = nsiColumnInfoList.stream().filter(nci -> !ignoredCols.contains(nci.getColumnName())).collect(Collectors.toList());
        // The file's field list comes from DataLoad reading the dbf header; any mismatch becomes
        // NsiInvalidStructException carrying the message that NsiStructInfo produces.
        nsiStructInfo = compareStructIncludes(table, filteredNsiColumnInfoList, dbfFile.getName(), new DataLoad().getDbfStruct(dbfFile));
        if (!nsiStructInfo.isMatched())
            throw new NsiInvalidStructException(nsiStructInfo.getMismatchMsg());
    }

    /**
     * Выполняет сравнение структуры таблицы и файла данных
     *
     * @param table           таблица НСИ
     * @param nsiColumnInfo   структура таблицы
     * @param dbffile         имя файла данных
     * @param dbfFieldList    структура файла данных в терминах таблиц
     * @return Дескриптор результата сравнения
     */
    private NsiStructInfo compareStructIncludes(String table,
                                                List<NsiColumnInfo> nsiColumnInfo,
                                                String dbffile,
                                                List<DbfField> dbfFieldList){
        // Fills three sets: columns missing from the file, columns with incompatible types, and
        // columns too short for the file's field.
        NsiStructInfo result = new NsiStructInfo();

        // Подготавливаем коллекции Map
        Map<String, NsiColumnInfo> tabCols = nsiColumnInfo.stream().collect(Collectors.toMap(NsiColumnInfo::getColumnName, item -> item));
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two columns or two
        // dbf fields with the same name abort the comparison.
        Map<String, DbfField> dbfCols = dbfFieldList.stream().collect(Collectors.toMap(DbfField::getName, item -> item));
        log.trace("Map tab '{}' {}", table, tabCols.toString());
        log.trace("Map dbf '{}' {}", dbffile, dbfCols.toString());

        // ключи, имеющиеся только в таблице
        Set<String> delCols = new HashSet<>(tabCols.keySet());
        // Only table columns absent from the file are recorded; fields present only in the file
        // are not reported.
        delCols.removeAll(dbfCols.keySet());
        result.setDeletedCols(delCols);

        // ключи, имеющиеся и в файле и таблице
        Set<String> comCols = new HashSet<>(tabCols.keySet());
        // Type and length checks run only on names present on both sides.
        comCols.retainAll(dbfCols.keySet());

        // совпадение типов (по предпочтительным преобразованиям)
        result.setTypeMismatchCols(
                comCols.stream()
                        .filter(item -> !isTypesCompatible(dbfCols.get(item), tabCols.get(item)))
                        .collect(Collectors.toSet())
        );

        // совпадение типов в части размера
        result.setLenLessCols(
                comCols.stream()
                        // типы совпадают
                        .filter(item -> tabCols.get(item).getColumnType().equals(dbfCols.get(item).getTypeName()) &&
                                // и это типы, требующие ограничения по длине
                                DataLoad.getTypesWithLen().contains(tabCols.get(item).getColumnType()) &&
                                // а размер таблицы меньше чем в файле
                                tabCols.get(item).getColumnMaxlen() < dbfCols.get(item).getLen()
                        )
                        .collect(Collectors.toSet())
        );
        // A column counts as too short only when its type name equals the field's, DataLoad lists
        // that type as length-bound, and its max length is below the field length: max length 10
        // against field length 20 is reported, 20 against 10 is not. Compatible but differently
        // named types never enter this set.
        return result;
    }

    /**
     * Сравнение типов колонки в таблице и поля в файле dbf.
     * Используется преобразование предпочтительных типов
     * @param dbfField поле в файле dbf
     * @param nsiColumnInfo колонка в таблице НСИ
     * @return признак совместимости типов колонки и поля
     */
    private boolean isTypesCompatible(DbfField dbfField, NsiColumnInfo nsiColumnInfo){
        // Equal type names match directly; otherwise the pair is compatible only if DataLoad's
        // dbf-to-database map has an entry for the dbf type whose set contains the column type, so
        // an unmapped dbf type is always incompatible.
        String dbfType = dbfField.getTypeName();
        String nsiColType = nsiColumnInfo.getColumnType();
        // если типы совпадают, то все хорошо
        if (dbfType.equals(nsiColType)) return true;

        // типы не совпадают: проверяем возможность преобразования
        // если это допустимая пара, то возможно
        return DataLoad.getMapDbfToDb().containsKey(dbfType) && DataLoad.getMapDbfToDb().get(dbfType).contains(nsiColType);
    }
}
