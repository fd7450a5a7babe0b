/*
 * Runs batch loading and exporting of report data files through a load directory with input,
 * archive, double and mistake subfolders. loadDataFiles scans the input folder and reads each
 * file's form code, report date, bank code and optional key from its name. It then rejects or
 * sorts the file, or loads it: ".delta" files are imported at once through the CSV import service,
 * and other files go through an asynchronous upload whose callback, updateLoadStatus, finishes the
 * job later. Every outcome is written to the load journal and pushed as a monitor notification,
 * and when control is requested, data control starts for reports whose XSD check passed.
 * Concurrent maps shared between the loop and the callbacks tie job ids to requests: linkMap3 for
 * loads, linkMap2 for exports, linkMap for running controls and xsdControlMap for XSD outcomes.
 */
package ru.ixravik.delta.psd.db.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.InputStreamResource;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.core.services.MainLogicService;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.LoadJournal;
import ru.ixravik.delta.psd.db.enums.LoadPaths;
import ru.ixravik.delta.psd.db.enums.Operation;
import ru.ixravik.delta.psd.db.enums.ProtocolFileFormat;
import ru.ixravik.delta.psd.db.enums.RowStatus;
import ru.ixravik.delta.psd.db.enums.StatusType;
import ru.ixravik.delta.psd.db.exception.DataControlException;
import ru.ixravik.delta.psd.db.exception.DataFileLoadException;
import ru.ixravik.delta.psd.db.exception.DataUploadError;
import ru.ixravik.delta.psd.db.exception.DataUploadException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.ReportIdentificationException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.DataCheckInfo;
import ru.ixravik.delta.psd.db.model.DataFileInfo;
import ru.ixravik.delta.psd.db.model.FormFormatErrorInfo;
import ru.ixravik.delta.psd.db.model.FormatErrorInfo;
import ru.ixravik.delta.psd.db.model.LoadJournalInfo;
import ru.ixravik.delta.psd.db.model.ReportInfo;
import ru.ixravik.delta.psd.db.model.UploadResult;
import ru.ixravik.delta.psd.db.repository.EloFrmStatusRepository;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.EloSprPostSubRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;
import ru.ixravik.delta.psd.db.repository.LoadJournalRepository;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;
import ru.ixravik.delta.psd.profile.service.ProfileParService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * Сервис потоковой (пакетной) обработки отчетных данных
 */
@Service
public class StreamDataProcessService {

    private static final Logger log = LoggerFactory.getLogger(StreamDataProcessService.class);

    @Autowired
    private ConfigService configService;
    @Autowired
    private DataService dataService;
    @Autowired
    private LoadJournalRepository loadJournalRepository;
    @Autowired
    private MenuService menuService;
    @Autowired
    private EloOkudRepository eloOkudRepository;
    @Autowired
    private EloSprPostSubRepository eloSprPostSubRepository;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private EloFrmStatusRepository eloFrmStatusRepository;
    // CsvExportService takes this service in its constructor: a lazy proxy breaks the cycle.
    @Autowired
    @Lazy
    private CsvExportService csvExportService;
    @Autowired
    private CsvImportService csvImportService;
    @Autowired
    private LdvFinApplRepository ldvFinApplRepository;
    /**
     * Starts upload, control, download and print jobs. Each call returns a map whose "Id" entry
     * names the job, and the callback passed in later receives a result map carrying the same
     * "Id". That shared id is how the callbacks below find their entries in linkMap, linkMap2 and
     * linkMap3.
     */
    @Autowired
    private MainLogicService mainLogicService;
    /**
     * Serves files from the file storage by id as FileStorageInputStream. updateUploadStatus
     * copies exported files from it, and updateLoadStatus reads warning protocols from it.
     */
    @Autowired
    private CoreService coreService;
    @Autowired
    private LoggerService loggerService;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private ProfileParService profileParService;

    /**
     * Количество попыток получить доступ к каталогу загрузки
     */
    @Value("${data.load.stream.failed.count:10}")
    private int failedAttemptsToAccessCount;

    /**
     * Пауза перед очередной попыткой получить доступ к каталогу загрузки (мсек)
     */
    private static final long INT_WAIT = 1000L;
    /**
     * Интервал опроса готовности запущенного контроля данных отчета, с
     */
    @Value("${data.control.starting.interval:10}")
    private int dataControlStartingInterval;
    /**
     * Каталог временных файлов
     */
    private static String tempFolder;

    /**
     * Prefix of the log line that deleteStopFile writes when the delete throws; the IOException
     * message is appended right after it.
     */
    private static final String DELETE_FILE_ERROR_MESSAGE = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u0430\u0439\u043b (\u043a\u0430\u0442\u0430\u043b\u043e\u0433). ";

    /**
     * Формат даты
     */
    private static final String FMT = "ddMMyyyy";

    /**
     * Максимальная длина сообщения об ошибке
     */
    private static final int MAX_CHAR = 500;

    /**
     * Поле control
     */
    private static final String CONTROL_ATTR = "control";
    /**
     * Поле message
     */
    private static final String MESSAGE_ATTR = "message";
    /**
     * Поле status
     */
    private static final String STATUS_ATTR = "status";
    /**
     * Поле warning
     */
    private static final String WARNING_ATTR = "warning";
    /**
     * Поле error
     */
    private static final String ERROR_ATTR = "error";
    /**
     * Поле info
     */
    private static final String INFO_ATTR = "info";
    /**
     * Поле success
     */
    private static final String SUCCESS_ATTR = "success";
    /**
     * warning value
     */
    private static final String WARNING_VALUE = "warning";
    /**
     * error value
     */
    private static final String ERROR_VALUE = "error";
    /**
     * success value
     */
    private static final String SUCCESS_VALUE = "success";
    /**
     * Значение ключ_R, сохраняемое в loadJournal вместо пустого
     */
    private static final String EMPTY_VALUE = "$empty$";
    /**
     * false value
     */
    private static final String FALSE_VALUE = "false";
    /**
     * true value
     */
    private static final String TRUE_VALUE = "true";
    /**
     * Имя файла-стопа
     */
    private static final String STOP_FILE_NAME = "process.stop";
    /**
     * Кодифицированное наименование группы
     */
    private static final String ONGROUP = "ongroup";

    /**
     * Запущенные контроли (параметры отчета в JSON, идентификатор процесса)
     */
    private final ConcurrentMap<String, String> linkMap = new ConcurrentHashMap<>();

    /**
     * Запущенные выгрузки (идентификатор процесса, параметры выгрузки)
     */
    private final ConcurrentMap<String, Map<String, Object>> linkMap2 = new ConcurrentHashMap<>();

    /**
     * Запущенные загрузки (идентификатор процесса, параметры загрузки)
     */
    private final ConcurrentMap<String, Map<String, Object>> linkMap3 = new ConcurrentHashMap<>();

    /**
     * Результат контроля после загрузки
     */
    private final ConcurrentMap<String, Boolean> xsdControlMap = new ConcurrentHashMap<>();

    /**
     * Загруженные файлы
     */
    private final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

    /**
     * (окуд_дата, код формы)
     */
    private final ConcurrentMap<String, String> codeMap = new ConcurrentHashMap<>();

    /**
     * (код формы, окуд)
     */
    private final ConcurrentMap<String, String> okudMap = new ConcurrentHashMap<>();

    /**
     * Список (code, date, bik, keyR)
     */
    private final ConcurrentLinkedQueue<String> hashList = new ConcurrentLinkedQueue<>();

    /**
     * Статус обработки
     */
    public final ConcurrentMap<Operation, Integer> infoMap = new ConcurrentHashMap<>();

    /**
     * Список некорректных файлов
     */
    private final ConcurrentLinkedQueue<DataFileInfo> rejectedList = new ConcurrentLinkedQueue<>();

    /**
     * Наименования статусов форм
     */
    private static final Map<Integer, String> statusMap = new HashMap<>();
    static {
        // Keys 0 to 3 are the form status codes read from EloFrmStatus.getFrmstatus in
        // getReportsFromDb. A status outside these keys gives a null statusName in the returned
        // ReportInfo.
        statusMap.put(0, "\u0423\u0434\u0430\u043b\u0435\u043d");
        statusMap.put(1, "\u041e\u0448\u0438\u0431\u043a\u0438");
        statusMap.put(2, "\u0423\u0441\u043f\u0435\u0448\u043d\u043e");
        statusMap.put(3, "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u044f");
    }

    /**
     * Логирование остановки операции
     */
    private void logStopOperation(String msg, EventStates eventState, ActionStates actionState) {
        // Opens a separate logger action only for the stop event, so a stop is recorded even
        // though the action begun at the start of loadDataFiles was already closed before its
        // loop. If the logger cannot begin an action, the stop is only written to the application
        // log.
        try {
            long actionId = loggerService.logActionBegin(PluginActions.PSD_STREAM_LOAD);
            loggerService.logEvent(actionId, msg, getClass().getName(), eventState);
            loggerService.logActionEnd(actionId, "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438", actionState);
        } catch (LogActionBeginException e) {
            log.error("No Logger Service: {}", e.getMessage());
        }
    }

    /**
     * Загрузка отчетных данных из каталога.
     * @param control флаг необходимости контроля отчетных данных:
     * false - загрузка без контроля
     * true - загрузка с контролем
     * @param async ассинхронное исполнение
     * @param ignoreXsdError признак загрузки при несоответствии версии отрытого
     *                       формата (xsd-схемы)
     * @return загруженные файлы
     */
    public List<String> loadDataFiles(boolean control, Boolean async,
                                      Boolean ignoreXsdError) throws InterruptedException {
        // Does not return on its own while files keep arriving. The outer loop ends only on a stop
        // file, on an empty bank parameter list, or after too many failed attempts to watch the
        // input folder. An InterruptedException from a sleep or from waiting on the watch service
        // leaves the method. The returned list is the shared loaded field itself, so callbacks
        // finishing later still add to it.
        String loadPath = configService.getPathDataLoad();
        log.info("loadDataFiles: control '{}' async '{}' loadPath '{}'",
                control, async, loadPath);
        // Stays 0 when the logger could not begin the action; every later logger call on this id
        // is guarded by actionId != 0.
        long actionId = 0;
        try {
            actionId = loggerService.logActionBegin(PluginActions.PSD_STREAM_LOAD);
        } catch (LogActionBeginException e) {
            log.error("No Logger Service: {}", e.getMessage());
        }
        // создание служебных каталогов
        makeFolders(loadPath);
        // infoMap holds the running flags that getProcessStatus reports. LOAD is raised to 1 here,
        // and CONTROL to 1 only when control was requested. In this method only the empty-banks
        // exit puts LOAD back to 0; createStopFile lowers the flag when a stop is requested.
        infoMap.put(Operation.LOAD, 1);
        infoMap.put(Operation.CONTROL, control ? 1 : 0);
        String guid = UUID.randomUUID().toString().replace("-", "");
        // Each run gets its own temp subfolder named by a random UUID without dashes. loadData keeps
        // it with each linkMap3 entry, and updateLoadStatus reads it from there to rebuild the path
        // of files moved there. If mkdir fails, files go straight into the temp root.
        tempFolder = configService.getPathTemp() + File.separator + guid;
        // mkdir creates just one level, so the configured temp root must already exist. The static
        // tempFolder is read by loadData, which stores the value current at that moment with each
        // job.
        File folder = new File(tempFolder);
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                log.error(String.format("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043a\u0430\u0442\u0430\u043b\u043e\u0433 %s",
                        folder.toString()));
                tempFolder = configService.getPathTemp();
            }
        }
        // список загруженных файлов
        loaded.clear();
        // список отслеживаемых процессов загрузки: загрузки прошлого запуска, еще не завершенные, остаются
        linkMap3.keySet().removeAll(xsdControlMap.keySet());
        // очистка результатов контроля
        xsdControlMap.keySet().retainAll(linkMap3.keySet());
        // получение параметров расширения
        List<BankDto> banks = profileParService.getBankParsList();
        log.trace("loadDataFiles: banks '{}'", banks);
        // Without bank parameters no file is examined: LOAD is reset, the logger action is closed
        // with an error, and the empty, just cleared loaded list is returned.
        if (banks.isEmpty()) {
            log.error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f!");
            if (actionId != 0) {
                loggerService.logEvent(actionId, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f\u0438",
                        getClass().getName(), EventStates.ACTION_ERROR);
                loggerService.logActionEnd(actionId, "\u0417\u0430\u043f\u0443\u0441\u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438",
                        ActionStates.ACTION_ERROR);
            }
            infoMap.put(Operation.LOAD, 0);
            return loaded;
        }
        // файл-стоп для принудительной остановки процесса обработки
        File stopFile = new File(loadPath + File.separator + LoadPaths.INPUT.getPath() + File.separator, STOP_FILE_NAME);
        // A stop file left from an earlier request is removed before the loop, so only a stop
        // requested while this run is active ends it.
        if (stopFile.exists()){
            deleteStopFile(stopFile);
        }
        // hashList receives the text form of each FormReq that passes the bank check in this run;
        // clearing it here keeps only the current run's entries.
        hashList.clear();
        if (actionId != 0) {
            loggerService.logActionEnd(actionId, "\u0417\u0430\u043f\u0443\u0441\u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438",
                    ActionStates.EXECUTED);
        }
        // Counts IOExceptions while setting up the watch on the input folder. It is never reset
        // during the run, so the limit applies to failures over the whole run, not to consecutive
        // ones.
        int failedCount = 0;
        // цикл обработки отчетных файлов в каталоге и мониторинг его состояния
        while (true) {
            // Rebuilt on each pass of the outer loop. Entries failing the name, date or bank
            // checks are included with selected set to false and are moved to MISTAKE below.
            List<DataFileInfo> dataFileInfoList = getDataFileList();
            log.trace("loadDataFiles: dataFileInfoList #1 '{}'", dataFileInfoList);
            if (dataFileInfoList.isEmpty()) {
                // The watch is set up only when the input folder holds no matching file. A new
                // watch service is opened and closed by try-with-resources for each such wait, and
                // take blocks until at least one creation event arrives.
                try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
                    // каталог пуст, ждем появления файлов
                    log.info("\u0416\u0434\u0435\u043c \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u044f \u0444\u0430\u0439\u043b\u043e\u0432 \u0441 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u043c\u0438 \u0434\u0430\u043d\u043d\u044b\u043c\u0438 \u0432 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0435 input...");
                    Path path = Paths.get(loadPath + File.separator + LoadPaths.INPUT.getPath() + File.separator);
                    path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
                    WatchKey watchKey;
                    if ((watchKey = watchService.take()) != null) {
                        // A stop file among the events ends the run at once. For any other created
                        // file the list is read again, so after the events are handled
                        // dataFileInfoList holds whatever the last rescan found. If that is still
                        // empty, the outer loop just waits again.
                        for (WatchEvent<?> event : watchKey.pollEvents()) {
                            log.info("loadDataFiles: event '{}' file '{}'", event.kind(), event.context());
                            if (event.context().toString().equals(STOP_FILE_NAME)) {
                                // получен файл-стоп
                                deleteStopFile(stopFile);
                                logStopOperation("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u0441\u0442\u043e\u043f-\u0444\u0430\u0439\u043b", EventStates.EXECUTED, ActionStates.EXECUTED);
                                return loaded;
                            }
                            // получен файл с отчетными данными
                            dataFileInfoList = getDataFileList();
                        }
                        // Reset the key
                        watchKey.reset();
                    }
                } catch (IOException e) {
                    log.error(e.getMessage());
                    failedCount++;
                    // With the default limit of 10, failures 1 to 9 sleep 1, 2, ... 9 seconds (45
                    // seconds in total), and the tenth ends the run without sleeping. A limit of 0
                    // or less never equals the counter, so retries then go on without end.
                    if (failedCount == failedAttemptsToAccessCount) {
                        String msg = "\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u0430 \u043d\u0435\u0443\u0434\u0430\u0447\u043d\u044b\u0445 \u043f\u043e\u043f\u044b\u0442\u043e\u043a \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0443 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438";
                        log.warn(msg);
                        logStopOperation(msg, EventStates.WARNING, ActionStates.WARNING);
                        return loaded;
                    }
                    Thread.sleep(INT_WAIT * failedCount);
                }
            }
            log.trace("loadDataFiles: dataFileInfoList #2 '{}'", dataFileInfoList);
            // цикл обработки отчетных файлов в каталоге
            for (DataFileInfo dataFileInfo : dataFileInfoList) {
                // Checked before each file, so a stop ends the run between two files but never in
                // the middle of one. Files not yet reached stay in the input folder.
                if (stopFile.exists()){
                    // получен файл-стоп
                    deleteStopFile(stopFile);
                    logStopOperation("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u0441\u0442\u043e\u043f-\u0444\u0430\u0439\u043b", EventStates.EXECUTED, ActionStates.EXECUTED);
                    return loaded;
                }
                // обрабатываем отчетный файл
                if (!dataFileInfo.isSelected()) {
                    // Files already rejected by getDataFileList are moved out of input first, so
                    // the next scan will not list them again. rejectedList keeps them for
                    // getRejectedFileList, and nothing in this class ever clears it.
                    moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.MISTAKE.getPath());
                    // добавляем в список некорректных
                    rejectedList.add(dataFileInfo);
                    // уведомляем о файле, непринятом в обработку
                    refreshRejected(dataFileInfo);
                    continue;
                }
                log.info("loadDataFiles: dataFileInfo '{}'", dataFileInfo);
                String message = null;
                FormReq formReq = null;
                // Splits the name before its first dot on underscores. For
                // "F1_12345_01022024_K7_X9.csv", parts is [F1, 12345, 01022024, K7, X9], where
                // parts[0] is the okud, parts[1] the bank code and parts[2] the report date.
                String[] parts = dataFileInfo.getDataFileName().split("\\.")[0].split("_");
                String keyr = null;
                String formCode = null;
                // With four or more parts, the text after "_date_" is first tried as a whole form
                // code. In the example above "K7_X9" is looked up; if the repository knows no
                // start date for it, "K7" becomes keyr, and with five or more parts the text after
                // "_K7_", "X9", becomes the form code. With exactly four parts and no match
                // formCode stays null, and with three parts keyr and formCode both stay null.
                if (parts.length >= 4) {
                    // часть имени после отчетной даты может быть кодом формы
                    String code = StringUtils.substringAfter(dataFileInfo.getDataFileName().split("\\.")[0], "_" + parts[2] + "_");
                    Date bDate = ldvFinApplRepository.getMinBDateByCode(code);
                    if (bDate != null) {
                        formCode = StringUtils.substringAfter(dataFileInfo.getDataFileName().split("\\.")[0], "_" + parts[2] + "_");
                    } else {
                        // иначе четвертая часть имени - ключ_r
                        keyr = parts[3];
                        if (parts.length >= 5) {
                            formCode = StringUtils.substringAfter(dataFileInfo.getDataFileName().split("\\.")[0],"_" + parts[3] + "_");
                        }
                    }
                }
                log.debug("loadDataFiles: parts '{}' keyr '{}' formCode '{}'",
                        parts, keyr, formCode);
                try {
                    // parseDate turns the date token into the report date, which both selects the
                    // menu entry for the group lookup and feeds convertOkud.
                    Date repdate = parseDate(parts[2]);
                    if (formCode != null) {
                        // A non-null ongroup field in the menu replaces the form code, so the
                        // journal row, the duplicate check and the load all use the group code.
                        // When no form code came from the name, convertOkud derives it from the
                        // okud in parts[0] instead.
                        String ongroup = menuService.getFieldValueFromMenu(formCode, ONGROUP, repdate);
                        if (ongroup != null) {
                            formCode = ongroup;
                        }
                    } else {
                        formCode = convertOkud(parts[0], repdate);
                    }
                    // Integer.parseInt can still fail here, for example for a bank code with more
                    // digits than an int holds; that NumberFormatException lands in the first
                    // catch.
                    formReq = FormReq.builder()
                            .formCode(formCode)
                            .repDate(repdate)
                            .repBic(Integer.parseInt(parts[1]))
                            .keyr(keyr)
                            .build();
                } catch (DateTimeParseException | NumberFormatException e) {
                    // Each catch marks the file as not selected and sets a failure comment. The
                    // check just below then moves it to MISTAKE and reports it like a file
                    // rejected during the scan.
                    log.error(e.getMessage());
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment(String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u043e\u0442\u0447\u0435\u0442\u0430 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430. \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u0446\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043e\u0442\u0447\u0435\u0442\u043d\u0443\u044e \u0434\u0430\u0442\u0443 %s", parts[2]));
                } catch (ReportIdentificationException e) {
                    log.error(e.getMessage());
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment(String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u043e\u0442\u0447\u0435\u0442\u0430 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430. %s", e.getMessage()));
                } catch (Exception e) {
                    log.error(e.getMessage());
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u043e\u0442\u0447\u0435\u0442\u0430 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430. \u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e, \u0438\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u0445\u0435\u043c\u0435 \u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f");
                }
                if (!dataFileInfo.isSelected()) {
                    moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.MISTAKE.getPath());
                    // добавляем в список некорректных
                    rejectedList.add(dataFileInfo);
                    // уведомляем о файле, непринятом в обработку
                    refreshRejected(dataFileInfo);
                    continue;
                }
                // Repeats the bank check of getDataFileList on the parsed number. A file that
                // fails it is only logged and left in the input folder, so a later scan lists it
                // again.
                boolean ok = false;
                for (BankDto bank : banks) {
                    if (formReq.getRepBic() == bank.getBik()) {
                        ok = true;
                    }
                }
                if (!ok) {
                    log.error(String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u043e\u0442\u0447\u0435\u0442\u0430 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430 %s. \u0412 \u043f\u0440\u043e\u0444\u0438\u043b\u0435 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043a\u043e\u0434 \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438 %s", dataFileInfo.getDataFileName(), formReq.getRepBic()));
                    continue;
                }
                hashList.add(formReq.toString());
                // The NEW row is saved before any check so the monitor shows the file at once.
                // Every later outcome saves another LoadJournal with the same form code, bank,
                // date and key, and a null keyr is stored as EMPTY_VALUE.
                LoadJournal loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                        formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.NEW.getStatus(), message, LocalDateTime.now(), null);
                loadJournalRepository.save(loadJournal);
                refreshMonitor(loadJournal);
                DataCheckInfo dataCheckInfo;
                try {
                    // If the availability check itself throws, the file is moved to MISTAKE, and
                    // an ERROR row with the exception text is saved and pushed to the monitor
                    // before the next file is taken.
                    dataCheckInfo = dataService.checkDataAvailability(formReq, null);
                } catch (Exception e) {
                    message = String.format("\u0410\u0432\u0442\u043e\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u0430 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", dataFileInfo.getDataFileName(), e.getMessage());
                    log.error(message);
                    // перемещаем файл в каталог MISTAKE
                    moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.MISTAKE.getPath());
                    loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                            formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.ERROR.getStatus(), message, LocalDateTime.now(), null);
                    loadJournalRepository.save(loadJournal);
                    refreshMonitor(loadJournal);
                    continue;
                }
                // When the check reports the data as already available for this form, bank, date
                // and key, the file is not loaded; it goes to DOUBLE with a DUPLICATION row.
                if (dataCheckInfo.getResult()) {
                    message = String.format("\u0410\u0432\u0442\u043e\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u0430 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430, \u0442.\u043a. \u0442\u0430\u043a\u0438\u0435 \u043e\u0442\u0447\u0451\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0440\u0430\u0437\u043c\u0435\u0449\u0435\u043d\u044b \u0432 \u0411\u0414", dataFileInfo.getDataFileName());
                    log.warn(message);
                    moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.DOUBLE.getPath());
                    loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                            formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.DUPLICATION.getStatus(), message, LocalDateTime.now(), null);
                    loadJournalRepository.save(loadJournal);
                    refreshMonitor(loadJournal);
                    continue;
                }
                Map<String, String> resultMap;
                boolean xsdControl;
                try {
                    // For ".delta" files, loadData imports synchronously and its "control" entry
                    // tells whether type checks passed. For other formats it only starts the
                    // asynchronous upload, moves the file to the temp folder and always answers
                    // "true"; the real outcome arrives later in updateLoadStatus.
                    resultMap = loadData(dataFileInfo, formReq, ignoreXsdError);
                    xsdControl = Boolean.valueOf(resultMap.get(CONTROL_ATTR));
                } catch (Exception e) {
                    log.error(e.getMessage());
                    message = String.format("\u0410\u0432\u0442\u043e\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u0430 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", dataFileInfo.getDataFileName(), e.getMessage());
                    moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.MISTAKE.getPath());
                    loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                            formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.ERROR.getStatus(), message, LocalDateTime.now(), null);
                    loadJournalRepository.save(loadJournal);
                    refreshMonitor(loadJournal);
                    continue;
                }
                // Only ".delta" files get their final journal row in this loop. For the other
                // formats the NEW row stays until updateLoadStatus saves the result.
                if (FilenameUtils.getExtension(dataFileInfo.getDataFileName()).equals("delta")) {
                    // delta-файл загружен сразу: проверяем наличие загруженных отчетных данных
                    dataCheckInfo = null;
                    try {
                        // Checked again after the import. A false result means no data for the
                        // report named by the file is found, so the file goes to MISTAKE with an
                        // ERROR row; a throwing check is ignored and the file counts as loaded.
                        dataCheckInfo = dataService.checkDataAvailability(formReq, null);
                    } catch (Exception e) {
                        // ошибка проверки не препятствует загрузке
                    }
                    if (dataCheckInfo != null && !dataCheckInfo.getResult()) {
                        // отчетных данных в загруженных нет
                        message = String.format("\u041d\u0435\u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u043e\u0442\u0447\u0435\u0442\u0430 \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430 " +
                                "\u0438\u043b\u0438 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u0435 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u043e\u043c \u0444\u0430\u0439\u043b\u0435 %s", dataFileInfo.getDataFileName());
                        log.warn(message);
                        moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.MISTAKE.getPath());
                        loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                                formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.ERROR.getStatus(), message, LocalDateTime.now(), null);
                        loadJournalRepository.save(loadJournal);
                        refreshMonitor(loadJournal);
                        continue;
                    }
                    // An imported ".delta" file is archived with a LOADED row even when type
                    // checks found errors. In that case the message is loadData's own text, and
                    // the protocol already written to MISTAKE holds the details.
                    moveFile(loadPath, dataFileInfo.getDataFileName(), LoadPaths.ARCHIVE.getPath());
                    loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                            formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(),
                            RowStatus.LOADED.getStatus(), (xsdControl ? String.format("\u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e", dataFileInfo.getDataFileName()) : resultMap.get(MESSAGE_ATTR)),
                            LocalDateTime.now(),
                            null);
                    loadJournalRepository.save(loadJournal);
                    refreshMonitor(loadJournal);
                    loaded.add(dataFileInfo.getDataFileName());
                    // Control starts right after the import only when type checks passed and
                    // control was requested. The Gson JSON of formReq is the linkMap key, and
                    // getLoadJournalInfo later rebuilds that JSON from a journal row to find the
                    // process id, so both must serialize identically.
                    if (xsdControl && control) {
                        try {
                            String controlId = controlData(formReq, async);
                            linkMap.put(new Gson().toJson(formReq), controlId);
                            log.trace("loadDataFiles: linkMap '{}'", linkMap);
                            message = "\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0437\u0430\u043f\u0443\u0449\u0435\u043d";
                            // если контроль успешно запущен, то в monitor меняем статус
                            loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                                    RowStatus.CONTROL.getStatus(), message);
                            // The row was saved before the control started, so the in-memory copy
                            // is patched as well to let refreshMonitor send the CONTROL status and
                            // message.
                            loadJournal.setCtrlStatus(RowStatus.CONTROL.getStatus());
                            loadJournal.setMessage(message);
                            refreshMonitor(loadJournal);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            message = String.format("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0451\u0442\u0430 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", e.getMessage());
                            loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                                    RowStatus.UNKNOWN.getStatus(), message);
                            loadJournal.setCtrlStatus(RowStatus.UNKNOWN.getStatus());
                            loadJournal.setMessage(message);
                            refreshMonitor(loadJournal);
                        }
                    }
                }
            }
            // The control phase runs only when control was requested. Otherwise linkMap3 is not
            // waited on, and the outer loop goes straight back to scanning input. Finished entries of
            // linkMap3 are dropped at the start of the next run.
            if (control) {
                // ждем завершения загрузки файлов и запускаем их контроль
                while (true) {
                    // During the control wait, the stop file is checked before each pause, so a
                    // stop ends the run even while uploads are still pending. Their entries remain
                    // in linkMap3 for the next run.
                    if (stopFile.exists()){
                        // получен файл-стоп
                        deleteStopFile(stopFile);
                        logStopOperation("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d \u0441\u0442\u043e\u043f-\u0444\u0430\u0439\u043b", EventStates.EXECUTED, ActionStates.EXECUTED);
                        return loaded;
                    }
                    log.trace("loadDataFiles:xsdControlMap '{}' linkMap3.size() '{}'", xsdControlMap, linkMap3.size());
                    // An empty linkMap3 means every asynchronous load of this and earlier runs has
                    // been handled, and the outer loop goes back to scanning input.
                    if (linkMap3.isEmpty()) {
                        break;
                    }
                    // Waits dataControlStartingInterval seconds between passes, 10 by default, so
                    // a control starts up to one interval after its XSD result arrives.
                    Thread.sleep(dataControlStartingInterval * 1000L);
                    // Iterates over a copy of the keys because entries are removed inside the loop
                    // and the callbacks also change linkMap3.
                    List<String> idList = new ArrayList<>(linkMap3.keySet());
                    for (String id : idList) {
                        // Only ids whose callback already stored an XSD result are handled: true
                        // starts control, false just drops the entry, and ids still without a
                        // result stay for the next pass. Ids that updateLoadStatus removed on
                        // failure never reach this point.
                        if (xsdControlMap.containsKey(id)) {
                            if (xsdControlMap.get(id)) {
                                // xsd-контроль пройден, запускаем контроль данных
                                // параметры формируемого отчета
                                FormReq formReq = (FormReq) linkMap3.get(id).get("formReq");
                                // This LoadJournal is not saved; it only carries the report key to
                                // refreshMonitor, while the stored row is changed through
                                // updateCtrlStatusAndMessage.
                                LoadJournal loadedJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                                        formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.LOADED.getStatus(), null, LocalDateTime.now(), null);
                                try {
                                    String controlId = controlData(formReq, async);
                                    linkMap.put(new Gson().toJson(formReq), controlId);
                                    log.trace("loadDataFiles: linkMap '{}'", linkMap);
                                    String message = "\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0437\u0430\u043f\u0443\u0449\u0435\u043d";
                                    // если контроль успешно запущен, то в monitor меняем статус
                                    loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                                            RowStatus.CONTROL.getStatus(), message);
                                    loadedJournal.setCtrlStatus(RowStatus.CONTROL.getStatus());
                                    loadedJournal.setMessage(message);
                                    refreshMonitor(loadedJournal);
                                } catch (Exception e) {
                                    log.error(e.getMessage());
                                    String message = String.format("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0451\u0442\u0430 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", e.getMessage());
                                    loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                                            RowStatus.UNKNOWN.getStatus(), message);
                                    loadedJournal.setCtrlStatus(RowStatus.UNKNOWN.getStatus());
                                    loadedJournal.setMessage(message);
                                    refreshMonitor(loadedJournal);
                                }
                            }
                            // Removing the id after handling it, whatever the result, is what lets
                            // linkMap3 drain and the wait end.
                            linkMap3.remove(id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Обновление списка файлов, непринятых в обработку
     */
    private void refreshRejected(DataFileInfo dataFileInfo) {
        // Sends one rejected file as a single-element list that Jackson converts into maps, plus
        // the current user's name. If the conversion or the user lookup throws, the notification
        // still goes out with whatever the map holds by then.
        log.debug("refreshRejected: dataFileInfo '{}'", dataFileInfo);
        List<DataFileInfo> dataFileInfoList = new ArrayList<>();
        dataFileInfoList.add(dataFileInfo);
        String info = "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043f\u0438\u0441\u043a\u0430 \u0444\u0430\u0439\u043b\u043e\u0432, \u043d\u0435 \u043f\u0440\u0438\u043d\u044f\u0442\u044b\u0445 \u0432 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443";
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = new HashMap<>();
        List<Map<String, String>> dataList = new ArrayList<>();
        try {
            dataList = mapper.convertValue(dataFileInfoList, List.class);
            map.put("data", dataList);
            map.put("user", userRoleService.getUser().getName());
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        log.debug("refreshRejected: map '{}'", dataList);
        boolean result = notificationService.sendMessage(NoticeTopic.REJECTED_REFRESH, info, map);
        log.debug("refreshRejected: result '{}' info '{}'", result, info);
    }

    /**
     * Обновление монитора загрузки
     */
    private void refreshMonitor(LoadJournal loadJournal) {
        // Follows the same pattern for the monitor. The row first goes through
        // getLoadJournalContent, which resolves its okud and control process id, before it is
        // converted and sent under MONITOR_REFRESH.
        log.debug("refreshMonitor: loadJournal '{}'", loadJournal);
        List<LoadJournalInfo> loadJournalInfo = getLoadJournalContent(loadJournal);
        log.debug("refreshMonitor: loadJournalInfo '{}'", loadJournalInfo);
        String info = "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043c\u043e\u043d\u0438\u0442\u043e\u0440\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438";
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = new HashMap<>();
        List<Map<String, String>> dataList = new ArrayList<>();
        try {
            dataList = mapper.convertValue(loadJournalInfo, List.class);
            map.put("data", dataList);
            map.put("user", userRoleService.getUser().getName());
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        log.debug("refreshMonitor: map '{}'", dataList);
        boolean result = notificationService.sendMessage(NoticeTopic.MONITOR_REFRESH, info, map);
        log.debug("refreshMonitor: result '{}' info '{}'", result, info);
    }

    /**
     * Автозагрузка файла отчетных данных.
     * @param dataFileInfo информация о файле для загрузки
     * @param formReq      идентификатор отчетных данных
     * @param ignoreXsdError признак загрузки при несоответствии версии отрытого
     *                       формата (xsd-схемы)
     * @return контроль/не контроль
     */
    private Map<String, String> loadData(DataFileInfo dataFileInfo, FormReq formReq, Boolean ignoreXsdError)
            throws DataFileLoadException, MenuFileNotFoundException, MenuFileException, MenuTransformException {
        // Reads the file from the input folder by name. The returned map always has a "control"
        // entry of "true" or "false", and has a "message" entry only when it is "false".
        log.info("loadData: dataFileName '{}' formReq '{}' format '{}'",
                dataFileInfo.getDataFileName(), formReq,
                FilenameUtils.getExtension(dataFileInfo.getDataFileName()));
        // путь к файлу
        String path = configService.getPathDataLoad() + File.separator + LoadPaths.INPUT.getPath() + File.separator + dataFileInfo.getDataFileName();
        // ".delta" files are imported in one call from their bytes. The "control" entry of the
        // result maps keys to lists of FormatErrorInfo, and an empty map means the import reported
        // no type errors.
        if (FilenameUtils.getExtension(dataFileInfo.getDataFileName()).equals("delta")) {
            // загрузка из DELTA
            Map<String, Map> result;
            try {
                result = csvImportService.importFromCSV(formReq, Files.readAllBytes(Paths.get(path)), true, true, null);
            } catch (Exception e) {
                throw new DataFileLoadException(e.getMessage());
            }
            if (!result.get(CONTROL_ATTR).isEmpty()) {
                // протокол ошибок контроля типов в формате JSON
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                List<FormFormatErrorInfo> formFormatErrorInfoList = new ArrayList<>();
                Map<String, List<FormatErrorInfo>> controlMap = result.get(CONTROL_ATTR);
                for (Map.Entry<String, List<FormatErrorInfo>> entry : controlMap.entrySet()) {
                    formFormatErrorInfoList.add(new FormFormatErrorInfo(entry.getKey(), entry.getValue()));
                }
                // The error protocol is written as pretty-printed JSON into MISTAKE, while the
                // data stays loaded and the caller archives the data file.
                createProtocol(dataFileInfo, gson.toJson(formFormatErrorInfoList), ProtocolFileFormat.JSON);
                // нет контроля
                return Map.of(CONTROL_ATTR, FALSE_VALUE,
                        MESSAGE_ATTR, String.format(
                                "\u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b c \u043e\u0448\u0438\u0431\u043a\u0430\u043c\u0438 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f \u0442\u0438\u043f\u043e\u0432 \u0434\u0430\u043d\u043d\u044b\u0445",
                                dataFileInfo.getDataFileName()));
            }
        } else {
            // загрузка остальных форматов, результат приходит в updateLoadStatus
            String groupCodeValue =
                menuService.getFieldValueFromMenu(formReq.getFormCode(), ONGROUP, formReq.getRepDate());
            try {
                MainLogicService.CallbackOnFinish updateLoadStatus = this::updateLoadStatus;
                Map<String, String> resultMap = mainLogicService.upload(formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                    Integer.toString(formReq.getRepBic()),
                    path,
                    formReq.getKeyr(),
                    groupCodeValue,
                    ignoreXsdError,
                    updateLoadStatus);
                log.debug("loadData: resultMap '{}'", new Gson().toJson(resultMap));
                // Records the job under the returned Id together with formReq, dataFileInfo and
                // the tempFolder in effect now; a later run replaces the static tempFolder before
                // this job's callback may arrive. The file is then moved out of input, so the next
                // scan does not pick it up again while the upload is pending.
                linkMap3.put(resultMap.get("Id"), Map.of("formReq", formReq, "dataFileInfo", dataFileInfo, "tempFolder", tempFolder));
                log.trace("loadData: linkMap3 '{}'", new Gson().toJson(linkMap3));
                // перемещаем файл в каталог с временными файлами
                moveFile(path, tempFolder + File.separator + dataFileInfo.getDataFileName());
            } catch (Exception e) {
                // Any failure here, including one thrown by the upload call, reaches the caller as
                // DataFileLoadException, and the caller moves the input file to MISTAKE.
                throw new DataFileLoadException(e.getMessage());
            }
        }
        return Map.of(CONTROL_ATTR, TRUE_VALUE);
    }

    /**
     * Builds the protocol name from the data file name up to its first dot plus the format's
     * extension. "F1_12345_01022024.xml" gets a protocol named "F1_12345_01022024" followed by
     * that extension in MISTAKE. An existing protocol of that name is overwritten, and write
     * errors are only logged.
     */
    private void createProtocol(DataFileInfo dataFileInfo, String message, ProtocolFileFormat fileFormat) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(dataFileInfo.getDataFileName().split("\\.")[0])
            .append(fileFormat.getExtension());
        log.info("createProtocol: dataFileInfo '{}' filename '{}'", dataFileInfo,
            configService.getPathDataLoad() + File.separator + LoadPaths.MISTAKE.getPath() + File.separator + fileName);
        // пишем протокол в каталог ошибок
        try (FileOutputStream fos = new FileOutputStream(configService.getPathDataLoad() + File.separator + LoadPaths.MISTAKE.getPath() + File.separator + fileName)) {
            fos.write(message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Tells whether Gson parses the string without a JsonSyntaxException. updateLoadStatus uses it
     * to decide whether a warning holds a JSON reference to a stored protocol or plain text.
     */
    private boolean isJsonValid(String json) {
        try {
            JsonParser.parseString(json);
        } catch (JsonSyntaxException e) {
            return false;
        }
        return true;
    }

    /**
     * Получение списка файлов для загрузки
     */
    public List<DataFileInfo> getDataFileList() {
        // Creates the service folders if missing, then lists regular files in input that end in
        // .xml, .psd, .csv or .delta in any letter case. Each file starts selected with a success
        // comment, and the checks below clear selected and replace the comment. The returned list
        // holds every listed file, selected or not.
        makeFolders(configService.getPathDataLoad());
        List<DataFileInfo> list = new ArrayList<>();
        File inputDir = new File(configService.getPathDataLoad() + File.separator + LoadPaths.INPUT.getPath() + File.separator);
        File[] files = inputDir.listFiles(new FileExtFilter("xml", "psd", "csv", "delta"));
        if (files == null) {
            log.error("Directory '{}' not exists or not a directory", inputDir.getAbsolutePath());
            return list;
        }
        if (files.length > 0) {
            list.addAll(Arrays.stream(files).filter(File::isFile)
                    .map(file -> new DataFileInfo(
                            FileUtil.getFileExtUpper(file.getName()),
                            file.getName(),
                            file.length(),
                            DateUtil.fromDate(new Date(file.lastModified()), "yyyy-MM-dd HH:mm:ss"),
                            true,
                            "\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u043e\u0442\u0447\u0435\u0442\u0430 \u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e")
                    ).collect(Collectors.toList()));
        }
        // проверяем содержание каталога
        // соответствие имени файла схеме именования
        List<BankDto> banks = profileParService.getBankParsList();
        if (banks.isEmpty()) {
            log.error("getDataFileList: \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f!");
            return list;
        }
        List<DataFileInfo> validList = new ArrayList<>();
        for (DataFileInfo dataFileInfo : list) {
            String fileName = dataFileInfo.getDataFileName().split("\\.")[0];
            // The stem must have three to six underscore-separated parts: letters and digits
            // first, digits second, digits, commas or Q third, and letters and digits in the rest.
            // "F1_12345_001Q2024" passes with three parts, while "F1_12345" and
            // "F1-12345-01022024" fail. Failing files are skipped by the later checks, which only
            // look at selected files.
            if (!Pattern.matches("^[a-zA-Z0-9]+_\\d+_[0-9,Q]+_[a-zA-Z0-9]+_[a-zA-Z0-9]+$", fileName) &&
                !Pattern.matches("^[a-zA-Z0-9]+_\\d+_[0-9,Q]+_[a-zA-Z0-9]+$", fileName) &&
                !Pattern.matches("^[a-zA-Z0-9]+_\\d+_[0-9,Q]+$", fileName) &&
                !Pattern.matches("^[a-zA-Z0-9]+_\\d+_[0-9,Q]+_[a-zA-Z0-9]+_[a-zA-Z0-9]+_[a-zA-Z0-9]+$", fileName)) {
                dataFileInfo.setSelected(false);
                dataFileInfo.setComment("\u0418\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u0445\u0435\u043c\u0435 \u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f");
                log.error(dataFileInfo.getComment());
                continue;
            }
            validList.add(dataFileInfo);
        }
        // проверяем содержание имени:
        // контроль длины отчетной даты
        for (DataFileInfo dataFileInfo : list) {
            if (dataFileInfo.isSelected()) {
                String[] parts = dataFileInfo.getDataFileName().split("\\.")[0].split("_");
                log.debug("getDataFileList: fileName '{}' parts '{}'", dataFileInfo.getDataFileName(), parts);
                // The date token must be exactly eight characters, as in "01022024" or "001Q2024";
                // parseDate then checks that it reads as a date.
                if (parts[2].length() != 8) {
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment("\u0418\u043c\u044f \u0444\u0430\u0439\u043b\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u0445\u0435\u043c\u0435 \u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f");
                    log.error(dataFileInfo.getComment());
                    continue;
                }
                try {
                    // контроль корректности отчетной даты
                    parseDate(parts[2]);
                } catch (DateTimeParseException | NumberFormatException e) {
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment(String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u043e\u0442\u0447\u0435\u0442\u0430 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430. " +
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u0446\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043e\u0442\u0447\u0435\u0442\u043d\u0443\u044e \u0434\u0430\u0442\u0443 %s", parts[2]));
                    log.error(dataFileInfo.getComment());
                    log.error(e.getMessage());
                }
            }
        }
        // проверяем содержание имени:
        // контроль наличия кода банка в параметрах расширения
        List <DataFileInfo> bankList = new ArrayList<>();
        for (DataFileInfo dataFileInfo : list) {
            if (dataFileInfo.isSelected()) {
                // Here the whole name, extension included, is split, so parts[1] is still the bank
                // code. It is compared as text with each bik, so "012345" does not match a bik of
                // 12345 and the file is rejected.
                String[] parts = dataFileInfo.getDataFileName().split("_");
                for (BankDto bank : banks) {
                    if (parts[1].equals(bank.getBik().toString())) {
                        bankList.add(dataFileInfo);
                    }
                }
                // bankList accumulates over all files, so the contains test asks whether this
                // particular entry was added in the loop just above.
                if (!bankList.contains(dataFileInfo)) {
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment(String.format("\u0412 \u043f\u0440\u043e\u0444\u0438\u043b\u0435 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043a\u043e\u0434 \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438 %s", parts[1]));
                    log.error(dataFileInfo.getComment());
                }
            }
        }

        log.info("getDataFileList: fileCount '{}'", list.size());
        return list;
    }

    /**
     * Normalizes each extension once to a lower-case ".ext", then accepts a name whose lower-case
     * form ends with one of them. "REPORT.XML" passes, while "reportxml" and "report.xml.bak" do
     * not. Directories with such names also pass and are dropped later by File::isFile.
     */
    private static class FileExtFilter implements FilenameFilter {
        private final String[] ext;

        public FileExtFilter(String... ext) {
            this.ext = Arrays.stream(ext).map(e -> "." + e.toLowerCase()).toArray(String[]::new);
        }

        @Override
        public boolean accept(File dir, String name) {
            return Arrays.stream(ext).anyMatch(e -> name.toLowerCase().endsWith(e));
        }
    }

    /**
     * Moves a file of the given name from the input folder to the folder named destFolder under
     * the same load root.
     */
    private void moveFile(String loadPath, String fileName, String destFolder) {
        moveFile(loadPath + File.separator + LoadPaths.INPUT.getPath() + File.separator + fileName,
            loadPath + File.separator + destFolder + File.separator + fileName);
    }

    /**
     * Replaces any file of the same name at the destination, so a second duplicate with one name
     * overwrites the first in DOUBLE. An IOException is only logged and leaves the file where it
     * was, and callers get no signal of the failure.
     */
    private void moveFile(String src, String dest) {
        Path result = null;
        try {
            result = Files.move(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Exception while moving file: " + e.getMessage());
        }
        if (result != null) {
            log.info("File moved successfully");
        } else {
            log.error("File movement failed");
        }
    }

    /**
     * Получение записи монитора загрузки
     */
    private List<LoadJournalInfo> getLoadJournalContent(LoadJournal loadJournal) {
        // Wraps a single journal row so it goes through the same conversion as a database query
        // result.
        List<LoadJournal> loadJournalList = new ArrayList<>();
        loadJournalList.add(loadJournal);
        return getLoadJournalInfo(loadJournalList);
    }

    /**
     * Получение содержимого монитора загрузки
     */
    public List<LoadJournalInfo> getLoadJournalFromDb(FormReq formReq) {
        // A null formReq returns every journal row. Otherwise it returns the rows matching the
        // form code, bank, date and key, where a null key is looked up as EMPTY_VALUE because that
        // is how rows are saved.
        List<LoadJournal> loadJournalList;
        if (formReq == null) {
            // все
            loadJournalList = loadJournalRepository.findAllBy();
        } else {
            // выбранный отчет
            loadJournalList = loadJournalRepository.findByFormCodeAndBikAndRepDateAndKeyR(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(), formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr());
        }
        return getLoadJournalInfo(loadJournalList);
    }

    /**
     * Содержимого монитора загрузки
     */
    private List<LoadJournalInfo> getLoadJournalInfo(List<LoadJournal> loadJournalList) {
        // Converts journal rows into monitor entries and keeps linkMap in step with them. It
        // changes the passed entities: an EMPTY_VALUE key is set to null before the FormReq is
        // built, so the rebuilt JSON key matches one made from a FormReq with a null keyr.
        List<LoadJournalInfo> loadJournalInfoList = new ArrayList<>();
        for (LoadJournal loadJournal : loadJournalList) {
            if (loadJournal.getKeyR() != null && loadJournal.getKeyR().equals(EMPTY_VALUE)){
                loadJournal.setKeyR(null);
            }
            FormReq formReq = new FormReq(loadJournal.getFormCode(), loadJournal.getRepDate(), loadJournal.getBik(), loadJournal.getKeyR());
            String processId = null;
            // A control status other than null or UNKNOWN means a control may be running, so its
            // process id is looked up. A null or UNKNOWN status removes the report's linkMap
            // entry, and a later updateControlStatus for that id then no longer finds the report.
            if (loadJournal.getCtrlStatus() != null && !loadJournal.getCtrlStatus().equals(RowStatus.UNKNOWN.getStatus())) {
                processId = linkMap.get(new Gson().toJson(formReq));
            } else {
                linkMap.remove(new Gson().toJson(formReq));
            }
            String statusType;
            // The load status picks the display type: ERROR gives error, DUPLICATION gives
            // warning, LOADED gives success, and anything else, such as NEW, gives info. The
            // control status below maps ERRORS, WARNINGS and SUCCESS the same way, leaves null as
            // null, and shows CONTROL or UNKNOWN as info.
            if (loadJournal.getStatus().equals(RowStatus.ERROR.getStatus())) {
                statusType = StatusType.ERROR.toString();
            } else if (loadJournal.getStatus().equals(RowStatus.DUPLICATION.getStatus())) {
                statusType = StatusType.WARNING.toString();
            } else if (loadJournal.getStatus().equals(RowStatus.LOADED.getStatus())) {
                statusType = StatusType.SUCCESS.toString();
            } else {
                statusType = StatusType.INFO.toString();
            }
            String ctrlStatusType;
            if (loadJournal.getCtrlStatus() == null) {
                ctrlStatusType = null;
            } else if (loadJournal.getCtrlStatus().equals(RowStatus.ERRORS.getStatus())) {
                ctrlStatusType = StatusType.ERROR.toString();
            } else if (loadJournal.getCtrlStatus().equals(RowStatus.WARNINGS.getStatus())) {
                ctrlStatusType = StatusType.WARNING.toString();
            } else if (loadJournal.getCtrlStatus().equals(RowStatus.SUCCESS.getStatus())) {
                ctrlStatusType = StatusType.SUCCESS.toString();
            } else {
                ctrlStatusType = StatusType.INFO.toString();
            }
            // formCode carries the okud resolved through getOkud while code carries the internal
            // form code, and the report date is given twice, as date and repDate, in the same
            // format.
            LoadJournalInfo loadJournalInfo = LoadJournalInfo.builder()
                    .formCode(getOkud(loadJournal.getFormCode()))
                    .bik(loadJournal.getBik())
                    .repDate(DateUtil.fromDate(loadJournal.getRepDate(), "yyyy-MM-dd"))
                    .keyR(loadJournal.getKeyR())
                    .status(loadJournal.getStatus())
                    .message(loadJournal.getMessage())
                    .loadDate(DateUtil.fromDate(Timestamp.valueOf(loadJournal.getLoadDate()), "yyyy-MM-dd HH:mm:ss"))
                    .statusType(statusType)
                    .processId(processId)
                    .ctrlStatus(loadJournal.getCtrlStatus())
                    .ctrlStatusType(ctrlStatusType)
                    .code(loadJournal.getFormCode())
                    .date(DateUtil.fromDate(loadJournal.getRepDate(), "yyyy-MM-dd"))
                    .key_r(loadJournal.getKeyR())
                    .build();
            loadJournalInfoList.add(loadJournalInfo);
        }
        return loadJournalInfoList;
    }

    /**
     * Получение содержимого монитора загрузки для контроля непроконтролированных данных
     */
    private List<LoadJournal> getLoadJournalContentForControl(String status) {
        // Selects rows with the given load status and no control status yet, and turns EMPTY_VALUE
        // keys back into null so the FormReq built from them treats a missing key the same way as
        // the rest of the service.
        List<LoadJournal> loadJournalList = loadJournalRepository.findByStatusAndCtrlStatus(status, null);
        for (LoadJournal loadJournal : loadJournalList) {
            if (loadJournal.getKeyR().equals(EMPTY_VALUE)) {
                loadJournal.setKeyR(null);
            }
        }
        log.debug("getLoadJournalContentForControl: loadJournalList '{}'", loadJournalList);
        return loadJournalList;
    }

    /**
     * Контроль непроконтролированных данных
     */
    public List<FormReq> controlReportData(Boolean async) {
        // Starts control for every LOADED row never controlled, records each process id in linkMap
        // and marks the row CONTROL, or UNKNOWN when starting fails. The returned list holds only
        // reports whose control was started.
        List<LoadJournal> loadJournalList = getLoadJournalContentForControl(RowStatus.LOADED.getStatus());
        List<FormReq> controled = new ArrayList<>();
        for (LoadJournal loadJournal : loadJournalList) {
            FormReq formReq = new FormReq(loadJournal.getFormCode(), loadJournal.getRepDate(), loadJournal.getBik(), loadJournal.getKeyR());
            try {
                String controlId = controlData(formReq, async);
                linkMap.put(new Gson().toJson(formReq), controlId);
                log.debug("controlReportData: linkMap '{}'", linkMap);
                String message = "\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0437\u0430\u043f\u0443\u0449\u0435\u043d";
                // если контроль успешно запущен, то в monitor меняем статус
                loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                        RowStatus.CONTROL.getStatus(), message);
                loadJournal.setCtrlStatus(RowStatus.CONTROL.getStatus());
                loadJournal.setMessage(message);
                refreshMonitor(loadJournal);
                controled.add(formReq);
            } catch (Exception e) {
                log.error(e.getMessage());
                String message = String.format("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0451\u0442\u0430 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", e.getMessage());
                loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                        RowStatus.UNKNOWN.getStatus(), message);
                loadJournal.setCtrlStatus(RowStatus.UNKNOWN.getStatus());
                loadJournal.setMessage(message);
                refreshMonitor(loadJournal);
            }
            // Checked after each report, so at least one report is processed before a stop takes
            // effect, and the remaining rows keep their empty control status for a later call.
            File stopFile = new File(configService.getPathDataLoad() + File.separator + LoadPaths.INPUT.getPath() + File.separator, STOP_FILE_NAME);
            if (stopFile.exists()){
                // получен файл-стоп
                deleteStopFile(stopFile);
                break;
            }
        }
        return controled;
    }

    /**
     * Обработка завершения контроля: при ошибке обновляет статус контроля в журнале загрузки
     */
    private void updateControlStatus(Map<String, String> resultMap) {
        // Callback from the control job. Only an "error" status, in any letter case, changes
        // anything. The report key is found by scanning linkMap for the entry whose value equals
        // the job's Id and decoded back into a FormReq from its JSON; its row then gets UNKNOWN
        // with the text under "error". Other statuses leave the journal unchanged here.
        log.trace("updateControlStatus: resultMap '{}'", resultMap);
        if (resultMap.get(STATUS_ATTR).equalsIgnoreCase(ERROR_VALUE)) {
            // ключ - параметры отчета в JSON, значение - идентификатор процесса
            String keyName = null;
            for (Map.Entry<String, String> entry : linkMap.entrySet()) {
                if (entry.getValue().equals(resultMap.get("Id"))) {
                    keyName = entry.getKey();
                    break;
                }
            }
            FormReq formReq = new Gson().fromJson(keyName, FormReq.class);
            log.debug("updateControlStatus: formReq '{}' repDate '{}'", formReq, formReq.getRepDate());
            String message = resultMap.get(ERROR_VALUE);
            loadJournalRepository.updateCtrlStatusAndMessage(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                    RowStatus.UNKNOWN.getStatus(), message);
        }
    }

    /**
     * Обновление статуса выгрузки как процесса
     */
    private void updateUploadStatus(Map<String, String> resultMap) {
        // Callback for XML and XLS exports, found through linkMap2 by the job's Id. The output
        // name is okud_bik_date_code.format, so okud "X1", bik 12345, date 1 February 2024, code
        // "K7" and format "XML" give "X1_12345_01022024_K7.xml".
        log.debug("updateUploadStatus: resultMap '{}'", resultMap);
        Map<String, Object> map = linkMap2.get(resultMap.get("Id"));
        FormReq formReq = (FormReq) map.get("formReq");
        ReportInfo report = (ReportInfo) map.get("report");
        String format = (String) map.get("format");
        log.trace("updateUploadStatus: format '{}' formReq '{}' report '{}'", format, formReq, report);
        StringBuilder sb = new StringBuilder();
        sb.append(getOkud(formReq.getFormCode()))
                .append("_")
                .append(formReq.getRepBic())
                .append("_")
                .append(DateUtil.fromDate(formReq.getRepDate(), FMT))
                .append("_").append(formReq.getFormCode()).append("." + format.toLowerCase());
        String fileName = sb.toString();
        try {
            // An "error" status is turned into an exception so that it joins copy failures in the
            // single catch below, which reports the error result to the monitor and returns.
            if (resultMap.get(STATUS_ATTR).equalsIgnoreCase(ERROR_VALUE)) {
                String message = resultMap.get(ERROR_VALUE);
                throw new DataUploadException(String.format("\u0412\u044b\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", message));
            }
            // копируем файл в выходной каталог
            try {
                // When the result names a stored file, that file's own extension replaces the
                // requested one, so a stored "out.zip" turns the name above into
                // "X1_12345_01022024_K7.zip". The copy overwrites any file of that name in the
                // upload folder.
                if (resultMap.containsKey("fileId")) {
                    try (CoreService.FileStorageInputStream fileStorageInputStream = coreService.getFile(resultMap.get("fileId"))) {
                        fileName = fileName.replace("." + format.toLowerCase(),
                                "." + FilenameUtils.getExtension(fileStorageInputStream.fileName).toLowerCase());
                        File uploadedFile = new File(configService.getPathDataUpload(), fileName);
                        log.trace("updateUploadStatus: fileName '{}' uploadedFile '{}'", fileStorageInputStream.fileName, uploadedFile.toPath());
                        Files.copy(fileStorageInputStream, uploadedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                else if (resultMap.get(STATUS_ATTR).equalsIgnoreCase(SUCCESS_VALUE)) {
                    // Without a stored file, a "success" status writes the text under "success"
                    // into the file, encoded with the platform default charset because getBytes
                    // has no charset argument. Any other status writes nothing but still reaches
                    // the success report below.
                    File uploadedFile = new File(configService.getPathDataUpload(), fileName);
                    Files.copy(new ByteArrayInputStream(resultMap.get(SUCCESS_ATTR).getBytes()), uploadedFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                throw new DataUploadException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0444\u0430\u0439\u043b\u0430: " + e.getMessage());
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            UploadResult uploadResult = UploadResult.builder()
                    .okud(report.getOkud())
                    .bik(report.getBik())
                    .date(report.getDate())
                    .code(formReq.getFormCode())
                    .result("\u041e\u0448\u0438\u0431\u043a\u0430")
                    .message(e.getMessage())
                    .build();
            refreshUploading(uploadResult);
            return;
        }
        UploadResult uploadResult = UploadResult.builder()
                .okud(report.getOkud())
                .bik(report.getBik())
                .date(report.getDate())
                .code(formReq.getFormCode())
                .result("\u0412\u044b\u0433\u0440\u0443\u0436\u0435\u043d")
                .build();
        refreshUploading(uploadResult);
   }

    /**
     * Обновление статуса загрузки как процесса
     */
    private void updateLoadStatus(Map<String, String> resultMapIn) {
        // Callback for asynchronous loads, found through linkMap3 by the job's Id; by now the file
        // sits in the temp folder stored with that entry. A "warning" or "error" status writes a
        // text protocol to MISTAKE and still counts as loaded, but without XSD success. Any other
        // status counts as success, with the "info" text as the message.
        log.debug("updateLoadStatus: resultMapIn '{}'", resultMapIn);
        Map<String, Object> map = linkMap3.get(resultMapIn.get("Id"));
        log.debug("updateLoadStatus: map '{}'", map);
        // параметры отчета
        FormReq formReq = (FormReq) map.get("formReq");
        // параметры загруженного файла
        DataFileInfo dataFileInfo = (DataFileInfo) map.get("dataFileInfo");
        log.trace("updateLoadStatus: formReq '{}' dataFileInfo '{}'", formReq, dataFileInfo);
        // полное имя файла
        String dataFilePath = map.get("tempFolder") + File.separator + dataFileInfo.getDataFileName();
        Map<String, String> resultMap;
        boolean xsdControl;
        try {
            if (resultMapIn.get(STATUS_ATTR).equalsIgnoreCase(WARNING_VALUE)) {
                // A warning that parses as JSON is a reference whose "id" names a protocol in the
                // file storage, decoded from Windows-1251; other warning text is used as is.
                // Either way the protocol is saved with the TEXT format, and only the load message
                // differs.
                ProtocolFileFormat fileFormat = isJsonValid(resultMapIn.get(WARNING_ATTR)) ? ProtocolFileFormat.JSON : ProtocolFileFormat.TEXT;
                String errMessage;
                if (fileFormat == ProtocolFileFormat.JSON) {
                    // прочитать ошибки
                    Map<String, String> warningtMap = new Gson().fromJson(resultMapIn.get(WARNING_ATTR), Map.class);
                    // прочитать файл ошибок
                    // прочитать файл из файлового хранилища
                    try (CoreService.FileStorageInputStream fileStorageInputStream = coreService.getFile(warningtMap.get("id"))) {
                        log.trace("updateLoadStatus: fileName '{}'", fileStorageInputStream.fileName);
                        errMessage = new String(fileStorageInputStream.readAllBytes(), Charset.forName("Windows-1251"));
                    } catch (Exception e) {
                        errMessage = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0444\u0430\u0439\u043b\u0430 \u0438\u0437 \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0433\u043e \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0430: " + e.getMessage();
                        log.warn(errMessage);
                    }
                } else {
                    errMessage = resultMapIn.get(WARNING_ATTR);
                }
                createProtocol(dataFileInfo, errMessage, ProtocolFileFormat.TEXT);
                // нет контроля
                resultMap = Map.of(CONTROL_ATTR, FALSE_VALUE,
                        MESSAGE_ATTR, String.format(
                                "\u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b c %s",
                                dataFileInfo.getDataFileName(),
                                fileFormat == ProtocolFileFormat.JSON ? "\u043e\u0448\u0438\u0431\u043a\u0430\u043c\u0438 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f \u043f\u043e XSD-\u0441\u0445\u0435\u043c\u0435" : "\u043e\u0448\u0438\u0431\u043a\u043e\u0439 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f \u0432\u0435\u0440\u0441\u0438\u0438 XSD-\u0441\u0445\u0435\u043c\u044b"));
            } else if (resultMapIn.get(STATUS_ATTR).equalsIgnoreCase(ERROR_VALUE)) {
                createProtocol(dataFileInfo, resultMapIn.get(ERROR_ATTR), ProtocolFileFormat.TEXT);
                // нет контроля
                resultMap = Map.of(CONTROL_ATTR, FALSE_VALUE,
                        MESSAGE_ATTR, String.format(
                                "\u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b c \u043e\u0448\u0438\u0431\u043a\u0430\u043c\u0438",
                                dataFileInfo.getDataFileName()));
            } else {
                resultMap = Map.of(CONTROL_ATTR, TRUE_VALUE, MESSAGE_ATTR, resultMapIn.get(INFO_ATTR));
            }
            log.debug("updateLoadStatus: resultMap '{}'", resultMap);
            xsdControl = Boolean.parseBoolean(resultMap.get(CONTROL_ATTR));
            // The XSD result is stored before the availability check, so the control loop in
            // loadDataFiles can act on it once it sees the id. If the check below fails, the id is
            // removed from linkMap3, and its xsdControlMap entry is left for the next run's
            // cleanup.
            xsdControlMap.put(resultMapIn.get("Id"), xsdControl);
            DataCheckInfo dataCheckInfo = null;
            try {
                dataCheckInfo = dataService.checkDataAvailability(formReq, null);
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
            // Even after a warning or error status the data counts as loaded when the report is
            // found in the database. A false result means the load left no data for the report,
            // and the file goes to MISTAKE instead of ARCHIVE; a failing check is only logged and
            // counts as found.
            if (dataCheckInfo != null && !dataCheckInfo.getResult()) {
                String message = String.format("\u041d\u0435\u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u043e\u0442\u0447\u0435\u0442\u0430 \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430 " +
                        "\u0438\u043b\u0438 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u0435 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u043e\u043c \u0444\u0430\u0439\u043b\u0435 %s", dataFileInfo.getDataFileName());
                throw new DataFileLoadException(message);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            String message = String.format("\u0410\u0432\u0442\u043e\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u0430 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s", dataFileInfo.getDataFileName(), e.getMessage());
            // перемещаем файл в каталог MISTAKE
            moveFile(dataFilePath, configService.getPathDataLoad() + File.separator + LoadPaths.MISTAKE.getPath() + File.separator + dataFileInfo.getDataFileName());
            LoadJournal loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                    formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(), RowStatus.ERROR.getStatus(), message, LocalDateTime.now(), null);
            loadJournalRepository.save(loadJournal);
            refreshMonitor(loadJournal);
            // Removing the id here tells the control loop there is nothing more to wait for on
            // this job.
            linkMap3.remove(resultMapIn.get("Id"));
            return;
        }
        // On success the file moves from the temp folder to ARCHIVE and a LOADED row is saved. The
        // linkMap3 entry stays so the control loop can start control when xsdControl is true.
        moveFile(dataFilePath, configService.getPathDataLoad() + File.separator + LoadPaths.ARCHIVE.getPath() + File.separator + dataFileInfo.getDataFileName());
        LoadJournal loadJournal = new LoadJournal(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(),
                formReq.getKeyr() == null ? EMPTY_VALUE : formReq.getKeyr(),
                RowStatus.LOADED.getStatus(), (xsdControl ? String.format("\u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437 \u0444\u0430\u0439\u043b\u0430 %s \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e", dataFileInfo.getDataFileName()) : resultMap.get(MESSAGE_ATTR)),
                LocalDateTime.now(),
                null);
        loadJournalRepository.save(loadJournal);
        refreshMonitor(loadJournal);
        loaded.add(dataFileInfo.getDataFileName());
    }

    /**
     * Контроль данных отчета
     * @param formReq      идентификатор отчетных данных
     * @param async        ассинхронное исполнение
     * @throws DataControlException ошибка контроля
     */
    private String controlData(FormReq formReq, Boolean async) throws DataControlException, MenuFileNotFoundException, MenuFileException, MenuTransformException {
        // Starts an asynchronous control for the report under its ongroup code when the menu has
        // one, else under its own form code, and returns the job Id that callers store in linkMap.
        // Menu lookup errors propagate unwrapped, while failures of the control call become
        // DataControlException carrying the report text.
        log.info("controlData: formReq '{}' async '{}'", formReq, async);
        String groupCodeValue =
                menuService.getFieldValueFromMenu(formReq.getFormCode(), ONGROUP, formReq.getRepDate());
        Map<String, String> resultMap;
        try {
            // запускаем контроль данных, результат приходит в updateControlStatus
            MainLogicService.CallbackOnFinish updateControlStatus = this::updateControlStatus;
            resultMap = mainLogicService.control(formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                    Integer.toString(formReq.getRepBic()),
                    (groupCodeValue != null) ? groupCodeValue : formReq.getFormCode(),
                    updateControlStatus);
            log.debug("controlData: resultMap '{}'", new Gson().toJson(resultMap));
        } catch (Exception e) {
            String errMsg = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 " + formReq + ": " + e.getMessage();
            log.error(errMsg);
            throw new DataControlException(errMsg);
        }
        return resultMap.get("Id");
    }

    /**
     * Создание служебных каталогов
     * @param loadPath путь для загрузки
     */
    private int makeFolders(String loadPath) {
        // Creates the input, archive, double and mistake folders under loadPath, one level deep,
        // and returns how many of them were missing. It runs at startup and again before each
        // scan, so a deleted folder comes back.
        List<String> folderNames = Arrays.asList(LoadPaths.INPUT.getPath(), LoadPaths.ARCHIVE.getPath(), LoadPaths.DOUBLE.getPath(), LoadPaths.MISTAKE.getPath());
        int count = 0;
        for (String folderName : folderNames) {
            File folder = new File(loadPath + File.separator + folderName);
            if (!folder.exists()) {
                folder.mkdir();
                count++;
            }
        }
        return count;
    }

    /**
     * Создание служебных каталогов при запуске соответствующего приложения
     */
    @PostConstruct
    public int makeFolders() {
        // очищаем контроль оставшийся от прошлого прогона
        String message = "\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043e\u0442\u0447\u0451\u0442\u0430 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d";
        // Runs once after injection, before any load. The repository rewrites journal control
        // statuses using the two literal status values and the message, and only the affected row
        // count is logged; the folders are then created for the configured load path.
        int count = loadJournalRepository.updateByCtrlStatus("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c", "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e", message);
        log.debug("\u0421\u0431\u0440\u043e\u0441 \u0441\u0442\u0430\u0442\u0443\u0441\u043e\u0432 \u043d\u0435\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044b\u0445 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0435\u0439: \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0441\u0442\u0440\u043e\u043a '{}'", count);
        String loadPath = configService.getPathDataLoad();
        return makeFolders(loadPath);
    }

    /**
     * Parse the given date specification, in the format ddMMyyyy.
     * @return the parsed date
     * @throws DateTimeParseException
     * @throws NumberFormatException
     */
    public Date parseDate(String date) {
        // Turns an eight-character token into a date, with special forms for whole years, quarters
        // and months. "00002024" and "004Q2024" give 1 January 2025, and "001Q2024", "002Q2024"
        // and "003Q2024" give 1 April, 1 July and 1 October 2024. "00032024" reads as "01032024"
        // plus one month, 1 April 2024, and anything else is parsed as ddMMyyyy. The quarter and
        // year tests must stay ahead of the "00" month test, since "001Q" and "0000" also start
        // with "00".
        if (StringUtils.left(date, 4).equals("0000")) {
            return DateUtils.addYears(DateUtil.toDate("0101" + StringUtils.right(date, 4), FMT), 1);
        } else if (StringUtils.left(date, 4).equals("001Q")) {
            return DateUtil.toDate("0104"+ StringUtils.right(date, 4), FMT);
        } else if (StringUtils.left(date, 4).equals("002Q")) {
            return DateUtil.toDate("0107"+ StringUtils.right(date, 4), FMT);
        } else if (StringUtils.left(date, 4).equals("003Q")) {
            return DateUtil.toDate("0110"+ StringUtils.right(date, 4), FMT);
        } else if (StringUtils.left(date, 4).equals("004Q")) {
            return DateUtils.addYears(DateUtil.toDate("0101" + StringUtils.right(date, 4), FMT), 1);
        } else if (StringUtils.left(date, 2).equals("00")) {
            return DateUtils.addMonths(DateUtil.toDate("01" + StringUtils.right(date, 6), FMT), 1);
        } else {
            return DateUtil.toDate(date, FMT);
        }
    }

    /**
     * Преобразование кода ОКУД во внутренний код формы.
     *
     * @param okud код ОКУД.
     * @param date отчетная дата.
     * @return внутренний код формы.
     */
    public String convertOkud(String okud, Date date) throws MenuFileNotFoundException, MenuFileException, TransformerException, IOException, MenuTransformException, ReportIdentificationException {
        // The cache key joins the okud and the ISO date, as in "F1_2024-02-01". Only a miss loads
        // the menu XML and runs the lookup, which fills the cache on success.
        log.trace("convertOkud: codeMap '{}'", codeMap);
        if (codeMap.get(okud + "_" + DateUtil.fromDate(date, "yyyy-MM-dd")) != null) {
            return codeMap.get(okud + "_" + DateUtil.fromDate(date, "yyyy-MM-dd"));
        } else {
            String fmenu = menuService.getMenuFileXml(false);
            return convertOkud(okud, date, fmenu);
        }
    }

    /**
     * Преобразование кода ОКУД во внутренний код формы.
     *
     * @param okud код ОКУД.
     * @param date отчетная дата.
     * @param fmenu XML-представление меню.
     * @return внутренний код формы.
     */
    private String convertOkud(String okud, Date date, String fmenu) throws MenuFileNotFoundException, MenuFileException, ReportIdentificationException {
        // Candidate form codes come from the repository for the lower-cased okud and the date. A
        // candidate with an ongroup value in the menu wins first, and its group code is returned;
        // failing that, the first candidate with a name in the menu is returned. With no match a
        // ReportIdentificationException is thrown and nothing is cached, and codeMap entries are
        // never removed in this class.
        List<String> codeSet = eloSprPostSubRepository.getFormCodeListByOkud(okud.toLowerCase(), date);
        log.debug("convertOkud: okud '{}' date '{}' codeSet '{}'", okud, DateUtil.fromDate(date, "yyyy-MM-dd"), codeSet);
        // ищем соответствие в меню
        for (String code : codeSet) {
            // попытаемся найти форму с ненулевым полем ongroup
            String groupCodeValue = menuService.getFieldValueFromMenu(code, ONGROUP, fmenu, date);
            if (groupCodeValue != null) {
                // код найден, возвращаем
                codeMap.put(okud + "_" + DateUtil.fromDate(date, "yyyy-MM-dd"), groupCodeValue);
                return groupCodeValue;
            }
        }
        for (String code : codeSet) {
            // попытаемся найти форму с ненулевым полем name
            if (menuService.getFieldValueFromMenu(code, "name", fmenu, date) != null) {
                // код найден, возвращаем
                codeMap.put(okud + "_" + DateUtil.fromDate(date, "yyyy-MM-dd"), code);
                return code;
            }
        }
        throw new ReportIdentificationException(
                String.format("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u043e\u0434 \u041e\u041a\u0423\u0414 %s \u0432\u043e \u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0438\u0439 \u043a\u043e\u0434 \u0444\u043e\u0440\u043c\u044b", okud)
        );
    }

    /**
     * Получение кода ОКУД по внутреннему коду формы.
     *
     * @param code внутренний код формы.
     * @return код ОКУД.
     */
    private String getOkud(String code) {
        // Caches only values that were found, so a form code without an okud is queried again on
        // each call and yields null.
        if (okudMap.get(code) != null) {
            return okudMap.get(code);
        }
        String okud = eloOkudRepository.getFormOkud(code);
        if (okud != null) {
            // добавляем ОКУД в map
            okudMap.put(code, okud);
        }
        return okud;
    }

    /**
     * Создание файла-стопа обработки
     * @param operation операция
     * @return процесс создания
     */
    public String createStopFile(Operation operation) {
        // Both loadDataFiles and controlReportData watch the input-folder stop file, so a LOAD or
        // CONTROL stop ends whichever of them is running, while uploadDataFromDb watches the
        // upload folder.
        log.info("createStopFile: '{}'", (!operation.equals(Operation.UPLOAD)) ?
                configService.getPathDataLoad() + File.separator + LoadPaths.INPUT.getPath() + File.separator :
                configService.getPathDataUpload() + File.separator);
        try {
            // A LOAD or CONTROL stop file goes into the input folder, and an UPLOAD stop file
            // goes into the upload folder. The status is set to 0 at once, before the running loop
            // has noticed the file. On an exception the status is left unchanged and the exception
            // message is returned instead.
            File file = new File((!operation.equals(Operation.UPLOAD)) ?
                    configService.getPathDataLoad() + File.separator + LoadPaths.INPUT.getPath() + File.separator :
                    configService.getPathDataUpload() + File.separator,
                    STOP_FILE_NAME);
            if (file.createNewFile()) {
                log.info("createFile: stop file created");
                infoMap.put(operation, 0);
                return "File created";
            } else {
                log.info("createFile: stop file already exists");
                infoMap.put(operation, 0);
                return "File already exists";
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Получение статуса обработки
     * @param operation операция
     * @return информация о статусе обработки
     */
    public Map<String, Object> getProcessStatus(Operation operation) {
        // An operation never set before is recorded as 0, so the answer is a map with one "status"
        // entry holding whatever was last stored for that operation.
        if (!infoMap.containsKey(operation)) {
            infoMap.put(operation, 0);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("status", infoMap.get(operation));
        return map;
    }

    /**
     * Список некорректных файлов
     * @return список некорректных файлов
     */
    public ConcurrentLinkedQueue<DataFileInfo> getRejectedFileList() {
        // Returns the live queue itself, so callers see entries added later, and any change they
        // make affects this service.
        return rejectedList;
    }

    /**
     * Выгрузка отчетных данных из БД в каталог выгруженных файлов.
     */
    public List<FormReq> uploadDataFromDb(String selectedReports, String format, boolean desc)
            throws MenuFileNotFoundException, TransformerException,
            DataUploadException, TemplateTransformException, MetaDataNotFoundException,
            MenuFileException, IOException {
        // путь выгрузки
        String upLoadPath = configService.getPathDataUpload();
        // Exports each report selected in the JSON array, in order, and returns the FormReqs
        // handled without error. XML and XLS exports finish asynchronously in updateUploadStatus;
        // other formats go through exportToCSV, and DOCX descriptions are written before the next
        // report.
        List<FormReq> formReqList = new ArrayList<>();
        // Gson reads the selection as an array of ReportInfo; a malformed string throws before the
        // UPLOAD flag is raised.
        ReportInfo[] reports = new Gson().fromJson(selectedReports, ReportInfo[].class);
        log.debug("uploadDataFromDb: upLoadPath '{}' reports '{}'", upLoadPath, Arrays.asList(reports));
        // установим статус в условное значение "общее выполнение"
        infoMap.put(Operation.UPLOAD, 1);
        // файл-стоп для принудительной остановки процесса обработки
        File stopFile = new File(upLoadPath + File.separator, STOP_FILE_NAME);
        // A stop file left from before is removed first, so only a stop requested during this
        // export ends it.
        if (stopFile.exists()) {
            deleteStopFile(stopFile);
        }
        List<String> descFiles = new ArrayList<>();
        String docPath = upLoadPath + File.separator + "docs";
        // The docs subfolder holds the DOCX format descriptions, which are produced for every
        // report when the format is DOCX or desc is set.
        if (format.equals("DOCX") || desc) {
            File folder = new File(docPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
        // цикл по выбранным отчетам
        for (ReportInfo report : reports) {
            // Checked before each report. A stop returns the reports handled so far and skips the
            // finish notification, and the UPLOAD flag is not touched here.
            if (stopFile.exists()){
                // получен файл-стоп
                deleteStopFile(stopFile);
                return formReqList;
            }
            // Exported reports carry no key, so FormReq is built from code, bank and date only.
            FormReq formReq = FormReq.builder()
                    .formCode(report.getCode())
                    .repBic(report.getBik())
                    .repDate(DateUtil.toDate(report.getDate()))
                    .build();
            if (format.equals("DOCX") || desc) {
                // An exception from uploadDesc is not caught here and ends the whole export.
                descFiles.add(uploadDesc(formReq));
            }
            if (!format.equals("DOCX")) {
                try {
                    UploadResult uploadResult = UploadResult.builder()
                            .okud(report.getOkud())
                            .bik(report.getBik())
                            .date(report.getDate())
                            .code(formReq.getFormCode())
                            .result("\u0412\u044b\u0433\u0440\u0443\u0437\u043a\u0430")
                            .build();
                    refreshUploading(uploadResult);
                    uploadData(formReq, format, report);
                } catch (Exception e) {
                    log.error(e.getMessage());
                    // Errors whose class name contains "DataUploadError" come from a download that
                    // reported an error at once and already carry a truncated message, so they are
                    // shown without the usual prefix. The report is then left out of the returned
                    // list.
                    String message = String.format((!e.getClass().getName().contains("DataUploadError")) ?
                            "\u0412\u044b\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430, \u0442.\u043a. \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430. %s" :
                            "%s",
                            e.getMessage());
                    UploadResult uploadResult = UploadResult.builder()
                            .okud(report.getOkud())
                            .bik(report.getBik())
                            .date(report.getDate())
                            .code(formReq.getFormCode())
                            .result("\u041e\u0448\u0438\u0431\u043a\u0430")
                            .message(message)
                            .build();
                    refreshUploading(uploadResult);
                    continue;
                }
                // XML and XLS get their final status from updateUploadStatus; every other format
                // was already written by uploadData and is reported as done here.
                if (!format.equals("XML") && !format.equals("XLS")) {
                    UploadResult uploadResult = UploadResult.builder()
                            .okud(report.getOkud())
                            .bik(report.getBik())
                            .date(report.getDate())
                            .code(formReq.getFormCode())
                            .result("\u0412\u044b\u0433\u0440\u0443\u0436\u0435\u043d")
                            .build();
                    refreshUploading(uploadResult);
                }
            }
            // Reports in a DOCX-only run are added here once their description is written, since
            // no export step runs for them.
            formReqList.add(formReq);
        }
        // установим статус в условное значение "общее завершение"
        infoMap.put(Operation.UPLOAD, 0);
        Map<String, Object> map = new HashMap<>();
        map.put("result", "complete");
        map.put("user", userRoleService.getUser().getName());
        // The finish notification carries "complete" and the user's name, and its text differs for
        // DOCX-only runs.
        boolean result = notificationService.sendMessage(NoticeTopic.UPLOADED_FINISH,
            (!format.equals("DOCX")) ? "\u0412\u044b\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430" : "\u0412\u044b\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0439 \u0444\u043e\u0440\u043c\u0430\u0442\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430", map);
        log.debug("uploadDataFromDb: result '{}'", result);
        return formReqList;
    }

    /**
     * Выгрузка описания формата
     *
     * @param formReq       идентификатор отчетных данных
     * @throws MenuFileNotFoundException     exception
     * @throws TransformerException          exception
     * @throws DataUploadException           exception
     * @throws TemplateTransformException    exception
     * @throws MetaDataNotFoundException     exception
     * @throws IOException                   exception
     */
    public String uploadDesc(FormReq formReq)
            throws MenuFileNotFoundException, TransformerException, DataUploadException,
            TemplateTransformException, MetaDataNotFoundException, MenuFileException, IOException {
        csvExportService.writeFormatDescToDoc(formReq);
        InputStream inputStream =
                new InputStreamResource(csvExportService.writeFormatDescToDoc(formReq)).getInputStream();
        // создать файл
        StringBuilder sb = new StringBuilder();
        // The description is written to docs as okud_code_date.docx, so okud "X1", code "K7" and
        // date 1 February 2024 give "X1_K7_01022024.docx", replacing any earlier file of that
        // name.
        sb.append(getOkud(formReq.getFormCode()))
                .append("_")
                .append(formReq.getFormCode())
                .append("_")
                .append(DateUtil.fromDate(formReq.getRepDate(), FMT))
                .append(".docx");
        String fileName = sb.toString();
        String docPath = configService.getPathDataUpload() + File.separator + "docs";
        File uploadedFile = new File(docPath, fileName);
        FileUtils.copyInputStreamToFile(inputStream, uploadedFile);
        return uploadedFile.getName();
    }

    /**
     * Выгрузка отчетных данных.
     * @param formReq идентификатор отчетных данных
     * @param  format тип выгружаемого файла
     */
    private void uploadData(FormReq formReq, String format, ReportInfo report)
            throws MenuFileNotFoundException, MenuFileException, DataUploadException,
            MenuTransformException, TemplateTransformException, MetaDataNotFoundException, LogActionBeginException,
            DataUploadError, SectionSaveException {
        // The file name built here is used only by the direct export branch; XML and XLS names are
        // rebuilt in updateUploadStatus, where the stored file may change the extension.
        log.info("uploadData: formReq '{}' format '{}'", formReq, format);
        StringBuilder sb = new StringBuilder();
        sb.append(getOkud(formReq.getFormCode()))
                .append("_")
                .append(formReq.getRepBic())
                .append("_")
                .append(DateUtil.fromDate(formReq.getRepDate(), FMT))
                .append("_").append(formReq.getFormCode()).append("." + format.toLowerCase());
        String fileName = sb.toString();
        // XML goes through download and XLS through print, both with updateUploadStatus as the
        // callback. Each adds a linkMap2 entry under the returned Id holding formReq, report and
        // format, which the callback needs to name and report the file.
        if (format.equals("XML") || format.equals("XLS")) {
            String groupCodeValue = menuService.getFieldValueFromMenu(formReq.getFormCode(), ONGROUP, formReq.getRepDate());
            Map<String, String> resultMap;
            try {
                // запускаем выгрузку данных, результат приходит в updateUploadStatus
                MainLogicService.CallbackOnFinish updateUploadStatus = this::updateUploadStatus;
                if (format.equals("XML")) {
                    resultMap = mainLogicService.download(formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                        Integer.toString(formReq.getRepBic()),
                        (groupCodeValue != null) ? groupCodeValue : formReq.getFormCode(), true, updateUploadStatus);
                    linkMap2.put(resultMap.get("Id"), Map.of("formReq", formReq, "report", report, "format", format));
                } else {
                    resultMap = mainLogicService.print(formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                        Integer.toString(formReq.getRepBic()), updateUploadStatus);
                    linkMap2.put(resultMap.get("Id"), Map.of("formReq", formReq, "report", report, "format", format));
                }
                log.debug("uploadData: resultMap '{}'", new Gson().toJson(resultMap));
            } catch (Exception e) {
                log.error(e.getMessage());
                throw new DataUploadException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445: " + e.getMessage());
            }
            // An XML download can report an error in its immediate answer. That error becomes
            // DataUploadError with at most 500 characters, which uploadDataFromDb shows without
            // its prefix.
            if (format.equals("XML") && resultMap.get(STATUS_ATTR).equalsIgnoreCase(ERROR_VALUE)) {
                // сообщение об ошибке ограничиваем до 500 символов
                throw new DataUploadError(truncate(resultMap.get(ERROR_VALUE), MAX_CHAR));
            }
        } else {
            try {
                // Every other format is exported synchronously by exportToCSV and copied into the
                // upload folder, overwriting any file of the same name.
                InputStream inputStream =
                        new InputStreamResource(csvExportService.exportToCSV(formReq, false, null)).getInputStream();
                File uploadedFile = new File(configService.getPathDataUpload(), fileName);
                FileUtils.copyInputStreamToFile(inputStream, uploadedFile);
            } catch (IOException e) {
                throw new DataUploadException(e.getMessage());
            }
        }
    }

    // обрезка сообщения об ошибке до 500 символов
    private String truncate(String comment, int cnt) {
        // Null and strings of at most 500 characters come back unchanged, and a 620-character
        // message is cut to its first 500.
        return comment != null && comment.length() > cnt ? comment.substring(0, MAX_CHAR) : comment;
    }

    /**
     * Получение отчетов из БД.
     * @return информации об отчетных данных
     */
    public List<ReportInfo> getReportsFromDb() {
        // Builds one ReportInfo per status row, querying the okud straight from the repository for
        // each row rather than through the okudMap cache.
        List<EloFrmStatus> eloFrmStatusList = eloFrmStatusRepository.findAll();
        List<ReportInfo> reportInfoList = new ArrayList<>();
        for (EloFrmStatus eloFrmStatus : eloFrmStatusList) {
            ReportInfo reportInfo = ReportInfo.builder()
                    .okud(eloOkudRepository.getFormOkud(eloFrmStatus.getFrmname()))
                    .bik(eloFrmStatus.getBik())
                    .date(DateUtil.fromDate(eloFrmStatus.getTdate(), "yyyy-MM-dd"))
                    .status(eloFrmStatus.getFrmstatus())
                    .statusName(statusMap.get(eloFrmStatus.getFrmstatus()))
                    .code(eloFrmStatus.getFrmname())
                    .build();
            reportInfoList.add(reportInfo);
        }
        return reportInfoList;
    }

    /**
     * Обновление статуса выгрузки
     */
    private void refreshUploading(UploadResult uploadResult) {
        // Follows the same pattern as refreshMonitor for export results, sent under
        // UPLOADED_REFRESH; a failed conversion or user lookup only leaves the map partly filled.
        log.debug("refreshUploading: uploadResult '{}'", uploadResult);
        List<UploadResult> uploadResultList = new ArrayList<>();
        uploadResultList.add(uploadResult);
        String info = "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u0432\u044b\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0442\u0447\u0435\u0442\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445";
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = new HashMap<>();
        List<Map<String, String>> dataList = new ArrayList<>();
        try {
            dataList = mapper.convertValue(uploadResultList, List.class);
            map.put("data", dataList);
            map.put("user", userRoleService.getUser().getName());
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        log.debug("refreshUploading: map '{}'", dataList);
        boolean result = notificationService.sendMessage(NoticeTopic.UPLOADED_REFRESH, info, map);
        log.debug("refreshUploading: result '{}' info '{}'", result, info);
    }

    /**
     * Установка признака исполнения операции
     * @param operation операция
     * @param status статус исполнения (0 - завершено, 1 - выполняется)
     */
    public void setOperationStatus(Operation operation, Integer status) {
        // Stores any value as given, and getProcessStatus reports it unchanged. loadDataFiles and
        // uploadDataFromDb overwrite it when they start.
        log.info("setOperationStatus: operation '{}' status '{}'", operation, status);
        infoMap.put(operation, status);
    }

    /**
     * Удаление файла-стоп
     */
    private void deleteStopFile(File stopFile) {
        // Files.delete throws when the file is already gone or cannot be removed. That failure is
        // only logged with DELETE_FILE_ERROR_MESSAGE, so the caller still ends its loop.
        try {
            Files.delete(stopFile.toPath());
            log.info("deleteStopFile: stop file deleted");
        } catch (IOException e) {
            log.error(DELETE_FILE_ERROR_MESSAGE + e.getMessage());
        }
    }

}
