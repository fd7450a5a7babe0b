/*
 * Serves files for form processing: help documents for forms, verification files, a zip bundle of
 * log excerpts for one process, and readme documents taken from update archives. Help lookups
 * resolve folders through ConfigService and the menu field "hlp_frm". Update lookups read the
 * downloadFolder field, which setDownloadFolder fills from the shell service's plugin metadata or
 * a fallback path, so saveReadmeFile sets it first when it is null. getProcessStatistics scans
 * plain and gzipped logs twice, first to learn which threads served the process and then to
 * collect their lines, and zips the excerpt with related files. getFileList supplies glob-matched
 * file names to most methods, and extractZip unpacks archives into a folder.
 */
package ru.ixravik.delta.psd.db.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.enums.EnvComp;
import ru.ixravik.delta.common.service.CheckEnvResult;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.ResourceUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.core.services.MainLogicService;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.exception.FileExtractZipException;
import ru.ixravik.delta.psd.db.exception.HelpFileException;
import ru.ixravik.delta.psd.db.exception.HelpNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.shellapi.model.Result;

/**
 * Spring service whose collaborators all come through the constructor; downloadFolder is the only
 * field changed after construction and is shared by every caller of this bean.
 */
@Service
public class HelpService {
    private static final Logger log = LoggerFactory.getLogger(HelpService.class);
    private final MenuService menuService;
    private final ConfigService configService;
    private final EloOkudRepository eloOkudRepository;
    private final SecurityService securityService;
    private final ConfigProperties props;
    private final CoreService coreService;
    private final MainLogicService mainLogicService;
    private final CheckEnvResult checkEnvResult;

    /**
     * Stub page returned by getHelpFileName when the requested help file is missing but this page
     * exists in the same folder.
     */
    private static final String ERROR_PAGE = "HelpFileNotFound.html";
    /**
     * Name of the current plain-text log; rotated copies are named after it with a date, an index
     * and ".gz".
     */
    private static final String LOG_FILE_NAME = "delta-ko.log";
    /**
     * Format expected for beginDate and endDate, and for the first 19 characters of every dated
     * log line.
     */
    private static final String PARAM_DATEFORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Glob fragment for a version suffix: a dash, one or two characters, a dot, then one to three
     * characters optionally followed by a dot and one more character; for example "-1.12.3" and
     * "-10.5" both match.
     */
    private static final String FILE_NAME_PATTERN = "-{?,??}.{?,??,???,?.?,??.?,???.?}"; // номер версии в имени файла
    /**
     * One second; getProcessStatistics moves the window start back by this amount and the window
     * end forward by ten times this amount.
     */
    private static final long CLOCK_SKEW_SECONDS = 1;
    /**
     * Divisor for logging sizes in whole megabytes; integer division truncates, so a 1.5 MB file
     * is logged as 1.
     */
    private static final long MB = 1024*1024;
    /**
     * Key of the file name in the maps returned by getZipFileInfo and getDocFileInfo;
     * saveReadmeFile reads it back.
     */
    private static final String FILE_NAME_ATTR = "fileName";
    /**
     * Message templates below are filled with a path or file name through String.format.
     */
    private static final String DIR_NOT_EXIST_MESSAGE = "Каталог %s не существует";
    private static final String FILE_NOT_FOUND_MESSAGE = "Файл %s не найден";
    private static final String FILE_READ_ERROR_MESSAGE = "Ошибка чтения файла %s";
    private static final String DIR_MAKE_ERROR_MESSAGE = "Не удалось создать каталог %s";

    public HelpService(MenuService menuService, ConfigService configService, EloOkudRepository eloOkudRepository,
                       SecurityService securityService, ConfigProperties props,
                       CoreService coreService, MainLogicService mainLogicService, CheckEnvResult checkEnvResult) {
        this.menuService = menuService;
        this.configService = configService;
        this.eloOkudRepository = eloOkudRepository;
        this.securityService = securityService;
        this.props = props;
        this.coreService = coreService;
        this.mainLogicService = mainLogicService;
        this.checkEnvResult = checkEnvResult;
    }
    /**
     * Base path for downloaded updates; null until setDownloadFolder runs. getZipFileInfo appends
     * "metadata" or ".cache" directly, so the value is expected to end with a separator.
     */
    private String downloadFolder = null;

    /** Возвращает наименование файла помощи для формы или HelpFileNotFound.html, если файл помощи
     * не найден, но есть страница-заглушка; иначе выбрасывает исключение.
     */
    public String getHelpFileName(String formcode, String repdate, String format) throws HelpFileException, MenuFileException,
            HelpNotFoundException, MenuFileNotFoundException, MenuTransformException {
        // The help file name is a field of the form's menu entry valid on the reporting date; null
        // means none is defined for that date.
        String hlpFrm = menuService.getFieldValueFromMenu(formcode, "hlp_frm", DateUtil.toDate(repdate));
        log.info("getHelpFileName: hlp_frm '{}'", hlpFrm);
        if (hlpFrm == null) {
            throw new HelpFileException(String.format("Для формы %s (внутренний код %s) " +
                            "на отчетную дату %s файл помощи не предусмотрен",
                    eloOkudRepository.getFormOkud(formcode), formcode, repdate));
        }
        // Lowercased, then for any format other than "doc" the extension is swapped: "F101.DOC"
        // with format "pdf" becomes "f101.pdf", with "doc" it stays "f101.doc", and a name without
        // a dot is left as is.
        hlpFrm = hlpFrm.toLowerCase();
        if (!format.equals("doc") && hlpFrm.contains(".")) {
            hlpFrm = hlpFrm.substring(0, hlpFrm.lastIndexOf('.'));
            hlpFrm = hlpFrm + "." + format;
        }
        String defaultHelpFilePath = null;
        // Only PDF help also gets a second candidate under the default formslist root, next to the
        // configured HELP folder.
        if (format.equals("pdf")) {
            defaultHelpFilePath = configService.getDefaultPathFormslist() + File.separator + ConfigService.FormslistDir.HELP +
                    File.separator + hlpFrm;
        }
        String helpFilePath = configService.getPathFormslist(ConfigService.FormslistDir.HELP, hlpFrm);
        log.debug("getHelpFileName: helpFilePath '{}'", helpFilePath);
        // The file name is returned, not the path, when either candidate exists; callers then read
        // it through getHelpFile or getUserGuide.
        if ((helpFilePath != null && new File(helpFilePath).exists()) || (defaultHelpFilePath != null && new File(defaultHelpFilePath).exists())) {
            return hlpFrm;
        } else {
            // файла помощи нет - возвращаем страницу-заглушку, если она есть
            if (helpFilePath != null && new File(helpFilePath.replace(hlpFrm, ERROR_PAGE)).exists()) {
                return ERROR_PAGE;
            }
            throw new HelpNotFoundException(String.format("Файл помощи для формы %s (внутренний код %s) не найден", eloOkudRepository.getFormOkud(formcode), formcode));
        }
    }

    /**
     * Reads a help file by name, taking the HELP_DELTA copy when it exists and the HELP copy
     * otherwise; read failures are rethrown as HelpNotFoundException rather than IOException.
     */
    public byte[] getHelpFile(String hlpFrm) throws HelpFileException, IOException, HelpNotFoundException {
        String helpFilePath1 = configService.getPathFormslist(ConfigService.FormslistDir.HELP_DELTA, hlpFrm);
        String helpFilePath2 = configService.getPathFormslist(ConfigService.FormslistDir.HELP, hlpFrm);
        log.debug("getHelpFile: helpFilePath1 '{}' helpFilePath2 '{}'", helpFilePath1, helpFilePath2);
        File helpFile1 = new File(helpFilePath1);
        File helpFile2 = new File(helpFilePath2);
        if (!helpFile1.exists() && !helpFile2.exists()) {
            throw new HelpNotFoundException(String.format(FILE_NOT_FOUND_MESSAGE, hlpFrm));
        }
        // Both existence checks have already run, so at least one path here points to an existing
        // file.
        try (InputStream inputStream = new FileInputStream(helpFile1.exists() ? helpFilePath1 : helpFilePath2)) {
            return IOUtils.toByteArray(inputStream);
        }
        catch (IOException e) {
            log.error(e.getMessage());
            throw new HelpNotFoundException(String.format(FILE_READ_ERROR_MESSAGE, hlpFrm));
        }
    }

    /**
     * Reads a user guide from either the default formslist HELP folder or the configured HELP
     * folder, and when both hold the file, sends the one with the later modification time.
     */
    public byte[] getUserGuide(String hlpFrm) throws HelpNotFoundException {
        File helpFile1 = new File(configService.getDefaultPathFormslist() + File.separator + ConfigService.FormslistDir.HELP +
                              File.separator + hlpFrm);
        File helpFile2 = new File(configService.getPathFormslist(ConfigService.FormslistDir.HELP, hlpFrm));
        if (!helpFile1.exists() && !helpFile2.exists()) {
            throw new HelpNotFoundException(String.format(FILE_NOT_FOUND_MESSAGE, hlpFrm));
        }
        String helpFilePath;
        if (helpFile1.exists() && helpFile2.exists()) {
            // Strictly newer wins; on equal timestamps the configured copy (helpFile2) is used.
            helpFilePath = (helpFile1.lastModified() > helpFile2.lastModified()) ? helpFile1.toString() : helpFile2.toString();
        } else {
            helpFilePath = helpFile1.exists() ? helpFile1.toString() : helpFile2.toString();
        }
        log.debug("getUserGuide: helpFilePath '{}'",helpFilePath);
        try(InputStream inputStream = new FileInputStream(helpFilePath)){
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new HelpNotFoundException(String.format(FILE_READ_ERROR_MESSAGE, hlpFrm));
        }
    }

    /**
     * Reads a file from the configured VERIFICATION folder; fileName is joined as a child of that
     * folder, and a missing file or read error both raise HelpNotFoundException naming the full
     * path.
     */
    public byte[] getControlFile(String fileName) throws HelpFileException, IOException, HelpNotFoundException {
        String controlPath = configService.getPathFormslist(ConfigService.FormslistDir.VERIFICATION);
        File controlFile = new File(controlPath, fileName);
        log.debug("getControlFile: controlFile '{}'",controlFile);
        if (controlFile.exists()) {
            try(InputStream inputStream = new FileInputStream(controlFile)){
                return IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                log.error(e.getMessage());
                throw new HelpNotFoundException(String.format(FILE_READ_ERROR_MESSAGE, controlFile));
            }
        }
        else {
            throw new HelpNotFoundException(String.format(FILE_NOT_FOUND_MESSAGE, controlFile));
        }
    }

    /**
     * Walks rootDir recursively and returns bare file names, not paths, whose name alone matches
     * the glob pattern. Only names passed to visitFile are tested, so directory names never match;
     * the same name in two subfolders appears twice. Order follows the walk, which is why callers
     * sort when order matters.
     */
    public List<String> getFileList(Path rootDir, final String pattern) throws IOException {
        final List<String> matchesList = new ArrayList<>();
        FileVisitor<Path> matcherVisitor = new SimpleFileVisitor<>() {
            public FileVisitResult visitFile(Path file, BasicFileAttributes attribs) {
                FileSystem fs = FileSystems.getDefault();
                PathMatcher matcher = fs.getPathMatcher("glob:" + pattern);
                Path name = file.getFileName();
                if (matcher.matches(name))
                    matchesList.add(name.toString());
                return FileVisitResult.CONTINUE;
            }
        };
        Files.walkFileTree(rootDir, matcherVisitor);
        return matchesList;
    }

    /**
     * Builds a zip of everything that helps diagnose one process: a log excerpt for its threads,
     * the rotated logs it touched, result files named in its log, matching jdebug files and an
     * environment-check report. In test mode the plain log comes from the classpath resource
     * folder "/delta" and only the excerpt is returned, without zipping.
     */
    public ByteArrayInputStream getProcessStatistics(String processId, FormReq formReq, String beginDate, String endDate, boolean isTest) throws IOException, HelpNotFoundException {
        String repDate = DateUtil.fromDate(formReq.getRepDate(),"yyyy-MM-dd");
        // add CLOCK_SKEW_SECONDS
        Date bDate = new Date(DateUtil.toDateTime(beginDate, PARAM_DATEFORMAT_PATTERN).getTime() - 1000 * CLOCK_SKEW_SECONDS);
        Date eDate = new Date(DateUtil.toDateTime(endDate, PARAM_DATEFORMAT_PATTERN).getTime() + 1000 * 10 * CLOCK_SKEW_SECONDS); //+10 секунд
        Date eDate0 = new Date(DateUtil.toDateTime(endDate, PARAM_DATEFORMAT_PATTERN).getTime());
        log.debug("getProcessStatistics: bDate '{}' eDate0 '{}' eDate '{}'", bDate, eDate0, eDate);
        // Flushes buffered jdebug output for this process so that the jdebug files matched further
        // down are up to date; a failure is only logged and the search goes on.
        if (mainLogicService != null) {
            try {
                mainLogicService.jdebugFlush(processId);
            } catch (Exception e) {
                log.warn(String.format("Ошибка при попытке сброса кеша jdebug на диск. %s",e.getMessage()));
            }
        }
        // The first ten characters of beginDate give the day whose logs are read; with a null
        // beginDate today's date is used.
        String logDate = (beginDate != null) ? StringUtils.left(beginDate, 10) : DateUtil.fromDate(new Date(), "yyyy-MM-dd");
        // "?" stands for one character, so this matches rotated archives with a single-character
        // index, for example "delta-ko.log.2022-06-16.3.gz".
        String pattern = LOG_FILE_NAME + "." + logDate + ".?.gz"; //delta-ko.log.2022-06-16.?.gz
        List<String> deltaLogFileList = new ArrayList<>();
        String logPath = configService.getPathLog();
        if (!isTest) {
            // Sorting by name puts single-digit indexes in ascending order, so archives are read
            // in sequence.
            deltaLogFileList = getFileList(Paths.get(logPath), pattern.toLowerCase());
            if (!deltaLogFileList.isEmpty()) {
                Collections.sort(deltaLogFileList);
            }
            // The plain current log is added last, and only when the requested day is today.
            if (DateUtil.fromDate(new Date(), "yyyy-MM-dd").equals(logDate)) {
                deltaLogFileList.add(LOG_FILE_NAME);
            }
        } else { // testing
            deltaLogFileList.add(LOG_FILE_NAME);
        }
        log.debug("getProcessStatistics: deltaLogFileList.size '{}' deltaLogFileList '{}'", deltaLogFileList.size(), deltaLogFileList);
        String threadName1 = null;
        String threadName2 = null;
        String threadName3 = null;
        String threadName4 = null;
        String processType = null;
        // Markers for the first pass: the process id after "ИД: ", the cancel request for this id,
        // and "for <id>".
        String toFind = "ИД: " + processId;
        String toFind0 = "Request cancel process with Id: " + processId;
        String toFind6 = "for " + processId;
        List<File> logFiles = new ArrayList<>();
        // First pass: find the lines that mention the process and learn from them which threads
        // served it.
        for (String logFileName : deltaLogFileList) {
            List<String> stringList;
            if (!logFileName.equals(LOG_FILE_NAME)) {
                try (InputStream inputStream = new FileInputStream(new File(logPath, logFileName));
                     GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                     InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
                     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    stringList = bufferedReader.lines()
                            .filter(line -> line.contains(toFind) || line.contains(toFind0) || line.contains(toFind6))
                            .collect(Collectors.toList());
                }
            } else {
                try (InputStream inputStream = !isTest ? new FileInputStream(new File(logPath, logFileName)) : ResourceUtil.getResourceAsStreamIgnoreError(getClass(), "/delta", logFileName);
                     InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    stringList = bufferedReader.lines()
                            .filter(line -> line.contains(toFind) || line.contains(toFind0) || line.contains(toFind6))
                            .collect(Collectors.toList());
                }
            }
            if (stringList.isEmpty()) {
                continue;
            }
            // The first bracketed group on the line is taken as the thread name; the greedy ".*"
            // spans from the first "[" to the last "]". A start line gives threadName1 and the
            // process type, the text after the last "/" up to the first dot ("…/check.started ИД:
            // 42" gives "check"); a cancel request gives threadName3; an async result line gives
            // threadName4; any other matching line gives threadName2. Later lines overwrite
            // earlier values.
            for (String logLine : stringList) {
                String rePattern = "\\[(.*)]";
                Pattern p = Pattern.compile(rePattern);
                Matcher m = p.matcher(logLine);
                if (m.find()) {
                    if (logLine.contains(".started ИД") && logLine.contains(processId)) {    // запуск процесса
                        threadName1 = m.group(1);
                        processType = StringUtils.substringBefore(StringUtils.substringAfterLast(logLine, "/"), ".");
                    } else if (logLine.contains(toFind0)) {          // запрос отмены процесса
                        threadName3 = m.group(1);
                    } else if (logLine.contains("Async Result started in") && logLine.contains(processId)) {    // асинхронный результат
                        threadName4 = m.group(1);
                    } else {
                        threadName2 = m.group(1);
                    }
                }
            }
            log.trace("getProcessStatistics: processType '{}' threadName1 '{}' threadName2 '{}' threadName3 '{}' threadName4 '{}'", processType, threadName1, threadName2, threadName3, threadName4);
            // Later files are not scanned once both the start thread and a worker thread are
            // known.
            if (threadName1 != null && threadName2 != null) {
                break;
            }
        }
        // Without a start thread the second pass is skipped, and only jdebug files and the
        // environment report can go into the archive.
        if (threadName1 != null) {
            List<String> stringListAll = new ArrayList<>();
            String toFind1 = threadName1 + "]";
            String toFind2 = threadName2 + "]";
            String toFind3 = (threadName3 == null) ? null : threadName3 + "]";
            String toFind4 = "processId=" + processId;
            String toFind7 = (threadName4 == null) ? null : threadName4 + "]";
            String rePattern1 = "Exception";
            // Matches stack-trace lines (indented "at" or "Caused by"); such lines carry no thread
            // name, so the filter keeps them from every thread and the writing loop decides.
            String rePattern2 = "\\h+at|Caused by";
            Pattern p1 = Pattern.compile(rePattern1);
            Pattern p2 = Pattern.compile(rePattern2);
            for (String logFileName : deltaLogFileList) {
                List<String> stringList;
                if (!logFileName.equals(LOG_FILE_NAME)) {
                    try (InputStream inputStream = new FileInputStream(new File(logPath, logFileName));
                         GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                         InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
                         BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                        stringList = bufferedReader.lines()
                                .filter(line -> line.contains(toFind1) || line.contains(toFind2) || p2.matcher(line).find() || (toFind3 != null && line.contains(toFind3)) || (toFind7 != null && line.contains(toFind7)) || line.contains(toFind4))
                                .collect(Collectors.toList());
                    }
                } else {
                    try (InputStream inputStream = !isTest ? new FileInputStream(new File(logPath, logFileName)) : ResourceUtil.getResourceAsStreamIgnoreError(getClass(), "/delta", logFileName);
                         InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                         BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                        stringList = bufferedReader.lines()
                                .filter(line -> line.contains(toFind1) || line.contains(toFind2) || p2.matcher(line).find() || (toFind3 != null && line.contains(toFind3)) || (toFind7 != null && line.contains(toFind7)) || line.contains(toFind4))
                                .collect(Collectors.toList());
                    }
                }
                if (stringList.isEmpty()) {
                    continue;
                }
                // A rotated file that contributed lines is also attached whole when it was
                // modified after the window start.
                File logFile = new File(logPath, logFileName);
                Date date = new Date();
                date.setTime(logFile.lastModified());
                if (date.after(bDate)) {
                    logFiles.add(new File(logPath, logFileName));
                }
                stringListAll.addAll(stringList);
            }
            // Excerpt file in the temp folder, for example "delta-ko.42.log" for process 42; any
            // earlier copy is deleted and an empty one created before appending.
            File targetFile = new File(configService.getPathTemp(), LOG_FILE_NAME.replace(".log","." + processId + ".log"));
            // clear & recreate previous file if any
            Path targetFilePath = Paths.get(targetFile.toString());
            Files.deleteIfExists(targetFilePath);
            Files.createFile(targetFilePath);
            // Filter state: lines of the worker thread are written only from its first "/INFO"
            // line up to and including its ".finally" line; exceptionWasFound records whether the
            // latest line of the start or worker thread mentioned "Exception", so the undated
            // stack-trace lines after it are kept.
            String toFindFirstLine2 = "/INFO";
            String toFindLastLine2 = ".finally";
            String toFindLastLine3 = "Process canceled:";
            boolean firstLineWasFound = false;
            boolean lastLineWasFound = false;
            boolean lastLineWasFound2 = false;
            boolean exceptionWasFound = false;
            for (String logLine : stringListAll) {
                Date date;
                try {
                    // Lines whose first 19 characters do not parse as a date are handled in the
                    // catch block; dated lines outside bDate..eDate are dropped.
                    date = DateUtil.toDateTime(StringUtils.left(logLine, 19), PARAM_DATEFORMAT_PATTERN);
                    if (date.before(bDate)) {
                        continue;
                    }
                    if (date.after(eDate)) {
                        continue;
                    }
                    if (logLine.contains(toFind2) && logLine.contains(toFindFirstLine2)) {
                        firstLineWasFound = true;
                    }
                    // Any later line of the start or worker thread without "Exception" clears the
                    // flag, which ends the run of kept stack-trace lines.
                    if ((logLine.contains(toFind1) || logLine.contains(toFind2)) && p1.matcher(logLine).find()) {
                        exceptionWasFound = true;
                    } else {
                        if ((logLine.contains(toFind1) || logLine.contains(toFind2)) && exceptionWasFound) {
                            exceptionWasFound = false;
                        }
                    }
                    // Lines from threads other than the worker (start, cancel, async, or with
                    // "processId=") are written whenever they fall in the window; worker lines
                    // only between its first and last markers.
                    if (!logLine.contains(toFind2) || (firstLineWasFound && !lastLineWasFound)) {
                        Files.writeString(targetFilePath, logLine + System.lineSeparator(), StandardOpenOption.APPEND);
                    }
                    if (logLine.contains(toFind2) && logLine.contains(toFindLastLine2)) {
                        lastLineWasFound = true;
                    }
                    // Becomes true once a cancel-thread line carries "Process canceled:" and the
                    // process id, and stays true for every later cancel-thread line.
                    if ((toFind3 != null && logLine.contains(toFind3) && lastLineWasFound2) || (toFind3 != null && logLine.contains(toFind3) && logLine.contains(toFindLastLine3) && logLine.contains(processId))) {
                        lastLineWasFound2 = true;
                    }
                } catch (DateTimeParseException e){
                    // An undated stack-trace line is written only while it follows an exception
                    // line of the start or worker thread; other undated lines are always written.
                    if (p2.matcher(logLine).find() && !exceptionWasFound) {
                        continue;
                    } else {
                        Files.writeString(targetFilePath, logLine + System.lineSeparator(), StandardOpenOption.APPEND);
                    }
                }
            }
            logFiles.add(targetFile);
            // Test mode returns the excerpt bytes and deletes the file before any storage lookups
            // or zipping.
            if (isTest) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(FileUtils.readFileToByteArray(targetFile));
                Files.delete(targetFilePath);
                return byteArrayInputStream;
            }
            try (InputStream inputStream = new FileInputStream(targetFile);
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                // Looks in the excerpt for the first "<processType>.end:" line that carries
                // "fileId=" tokens; for "fileId=abc" the value "abc" is fetched from core storage,
                // copied to the temp folder under its stored name and added to the archive. A
                // failed copy is logged and that file is skipped.
                String toFind5 = ((processType != null) ? processType : "") + ".end:";
                List<String> stringList = bufferedReader.lines()
                        .filter(line -> line.contains(toFind5) && line.contains("fileId="))
                        .collect(Collectors.toList());
                if (!stringList.isEmpty()) {
                    String[] tokens = stringList.get(0).split(" ");
                    for (String token : tokens) {
                        if (token.startsWith("fileId=")) {
                            String pwinFileId = token.split("=")[1];
                            CoreService.FileStorageInputStream fileStorageInputStream = coreService.getFile(pwinFileId);
                            String pwinFileName = fileStorageInputStream.fileName;
                            log.trace("getProcessStatistics: pwinFileId '{}' pwinFileName '{}'", pwinFileId, pwinFileName);
                            File file = new File(configService.getPathTemp(), pwinFileName);
                            try (fileStorageInputStream; OutputStream outputStream = new FileOutputStream(file)) {
                                IOUtils.copy(fileStorageInputStream, outputStream);
                                logFiles.add(file);
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            // поиск файла с выявленными ошибками
            try (InputStream inputStream = new FileInputStream(targetFile);
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                // Collects lines of the start thread that are either its end line with "filename="
                // or contain "Выявлена ошибка"; only when there are two or more such lines, paths
                // in "filename=" tokens of the first one are added to the archive.
                String toFind5 = ((processType != null) ? processType : "") + ".end:";
                String finalThreadName = threadName1;
                List<String> stringList = bufferedReader.lines()
                        .filter(line -> line.contains(finalThreadName) && (line.contains(toFind5) && line.contains("filename=") || line.contains("Выявлена ошибка")))
                        .collect(Collectors.toList());
                if (stringList.size() > 1) {
                    String[] tokens = stringList.get(0).split(" ");
                    for (String token : tokens) {
                        if (token.startsWith("filename=")) {
                            String errorFilePath = token.split("=")[1];
                            log.trace("getProcessStatistics: errorFilePath '{}'", errorFilePath);
                            File file = new File(errorFilePath);
                            logFiles.add(file);
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        // jdebug-<processType>.<formCode>.<repDate>.<repBic>[.<keyr>].txt
        pattern = "jdebug-" + processType + "." + formReq.getFormCode() + "." + repDate + "." + formReq.getRepBic() +
                ((formReq.getKeyr() != null) ? "." + formReq.getKeyr() : "") + ".txt";
        List<String> jdebugFileList = getFileList(Paths.get(logPath), pattern);
        log.trace("getProcessStatistics: jdebugFileList '{}'", jdebugFileList);
        for (String jdebagFileName : jdebugFileList) {
            File jdebagFile = new File(logPath, jdebagFileName);
            Date date = new Date();
            date.setTime(jdebagFile.lastModified());
            // Only jdebug files modified inside the widened window are attached.
            if (date.before(bDate) || date.after(eDate)) {
                continue;
            }
            logFiles.add(jdebagFile);
        }
        // Checked before the environment report is added, so the report alone never produces an
        // archive.
        if (logFiles.isEmpty()) {
            throw new HelpNotFoundException(String.format("Лог-файлы для процесса с ИД = %s не найдены", processId));
        }
        // результаты проверки окружения
        StringBuilder sb = new StringBuilder();
        // Fixed-width text table: one row per EnvComp value with its check result and its messages
        // joined by " | ".
        sb.append(String.format("%50s%n", "Результаты проверки компонентов окружения"));
        sb.append(String.format("%n", ""));
        sb.append(String.format("%-20s %-20s %-20s%n", "Компонент", "Результат проверки", "Описание результата"));
        sb.append(String.format("%-20s %-20s %-20s%n", "-------------------", "-------------------", "-------------------"));
        for (EnvComp envComp : EnvComp.values()) {
            boolean validity = checkEnvResult.isCheckEnvValid(envComp);
            List<String> message = checkEnvResult.getCheckEnvMessage(envComp);
            sb.append(String.format("%-20s %-20s %-20s%n", envComp, validity, String.join(" | ", message)));
        }
        // create the file in a separate folder for this request
        Path targetFilePath = Files.createTempDirectory(Paths.get(configService.getPathTemp()), "env").resolve("environment_check_results.txt");
        File targetFile = targetFilePath.toFile();
        Files.writeString(targetFilePath, sb);
        logFiles.add(targetFile);
        log.trace("getProcessStatistics: logFiles '{}'", logFiles);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        Map<String, Long> sizeInfoMap = new HashMap<>();
        // Entries are named by bare file name; missing files are skipped with a warning, and a
        // read error or a duplicate entry name (a ZipException, which is an IOException) is logged
        // and that file skipped.
        for (File fileToZip : logFiles) {
            if (!fileToZip.exists()) {
                log.warn(String.format(FILE_NOT_FOUND_MESSAGE, fileToZip));
                continue;
            }
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                sizeInfoMap.put(fileToZip.getName(), fileToZip.length() / MB);
                zos.putNextEntry(zipEntry);
                IOUtils.copy(fis, zos);
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        try {
            // Measured before the zip stream is closed, so the central directory written on close
            // is not counted.
            sizeInfoMap.put("logs.zip", bos.size()/MB);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        log.info("getProcessStatistics: {}", new Gson().toJson(sizeInfoMap));
        // Closing writes the zip's central directory into bos; it must happen before toByteArray,
        // or the returned bytes are not a complete archive.
        zos.closeEntry();
        zos.close();
        // The folder can be deleted only after the report file in it, because deleteIfExists fails
        // on a non-empty directory.
        Files.deleteIfExists(targetFilePath);
        Files.deleteIfExists(targetFilePath.getParent());
        return new ByteArrayInputStream(bos.toByteArray());
    }

    public String getDownloadFolder() {
        return downloadFolder;
    }

    /**
     * Sets the base download folder from plugin metadata; when data is null it is fetched by
     * POSTing "delta-ko" to the shell's "/update/plugin-metadata" endpoint. The Gson round trip
     * turns whatever object arrives into a JsonArray, and only the first element's "pathMetadata"
     * is used.
     */
    public void setDownloadFolder(Object data) throws Exception {
        if (data == null) {
            String url = props.getShellUrl() + "/update/plugin-metadata";
            Result result = securityService.getRestTemplate().postForObject(url, new HttpEntity<>("delta-ko"), Result.class);
            data = result.getData();
        }
        Gson gson = new Gson();
        JsonArray jsonArray = gson.fromJson(gson.toJson(data), JsonArray.class);
        if (jsonArray.size() != 0) {
            JsonObject jsonObject = (JsonObject) jsonArray.get(0);
            ObjectMapper mapper = new ObjectMapper();
            Path metaPath = mapper.convertValue(jsonObject.get("pathMetadata").getAsString(), Path.class);
            // "/opt/d/download/metadata/meta.json" gives parent "/opt/d/download/metadata" and
            // then "/opt/d/download/"; replace removes every occurrence of "metadata" in the path.
            downloadFolder = metaPath.getParent().toString().replace("metadata","");
            log.trace("setDownloadFolder: metaPath '{}' downloadFolder '{}'", jsonObject.get("pathMetadata").getAsString(), downloadFolder);
        }
        else {
            // Fallback derived from the temp path: "/opt/d/plugins/tmp" becomes
            // "/opt/d/download/"; every occurrence of each word is replaced.
            downloadFolder = configService.getPathTemp().replace("plugins", "download").replace("tmp", "");
            log.warn(String.format("Не удалось определить путь на сервере ПП \"Дельта\" к каталогу хранения файлов, загруженных из ЦО. " +
                    "Используется путь по умолчанию %s", downloadFolder));
        }
    }

    /**
     * Finds the newest update archive of the given type and returns its folder and file name. For
     * "meta" it looks in "metadata" for "delta-ko-meta-<ver>.zip"; for other types it looks in
     * ".cache", and the "*" allows extra text before ".zip". For "app" without isCheck the archive
     * is unpacked and the inner "delta-ko-app-<ver>.zip" is returned instead.
     */
    public Map<String, String> getZipFileInfo(String type, boolean isCheck) throws Exception {
        log.info("getZipFileInfo: downloadFolder '{}' type '{}' isCheck '{}'", downloadFolder, type, isCheck);
        String errMsg = String.format("Файл Readme*.docx с информацией об обновлениях %s не найден", (type.equals("meta") ? "МД" : "РОКО"));
        String distrPath = downloadFolder + (type.equals("meta") ? "metadata": ".cache");
        if (!new File(distrPath).exists()) {
            log.error(String.format(DIR_NOT_EXIST_MESSAGE, distrPath));
            throw new HelpNotFoundException(errMsg);
        }
        String pattern = "delta-ko-" + type + FILE_NAME_PATTERN + (type.equals("meta") ? ".zip" : "*.zip");  // в конце .zip для МД, *.zip для РОКО
        List<String> distrFileList = getFileList(Paths.get(distrPath), pattern.toLowerCase());
        log.trace("getZipFileInfo: distrFileList '{}'", distrFileList);
        // Compares versions part by part as integers: "1.12" beats "1.9", which a plain string
        // sort would order the other way, and "1.2.1" beats "1.2" when all shared parts are equal.
        // A non-numeric part throws NumberFormatException.
        Comparator<String> comp = (first, second) -> {
            String[] aa = first.split("\\.");
            String[] bb = second.split("\\.");
            for (int i = 0; i < Math.min(aa.length, bb.length); i++) {
                int r = Integer.compare(Integer.valueOf(aa[i]), Integer.valueOf(bb[i]));
                if (r != 0) {
                    return r;
                }
            }
            return Integer.compare(aa.length, bb.length);
        };
        String fileName = null;
        if (!distrFileList.isEmpty()) {
            List<String> versionList = new ArrayList<>();
            for (String name : distrFileList) {
                // "delta-ko-meta-1.12.zip" loses ".zip" and splits on "-" into delta, ko, meta,
                // 1.12, so index 3 is the version.
                versionList.add(FilenameUtils.removeExtension(name).split("-")[3]);
            }
            versionList.sort(comp);
            for (String name : distrFileList) {
                // The last listed name containing the highest version wins; containment, not
                // equality, is tested.
                if (name.contains(versionList.get(versionList.size() - 1))) {
                    fileName = name;
                }
            }
            if (type.equals("app") && !isCheck) {
                // Unpacks into a temp subfolder named after the archive without its extension,
                // creating it when absent; an existing folder is reused and extracted files
                // overwrite same-named ones.
                File distrFolder = new File(configService.getPathTemp() + File.separator + FilenameUtils.removeExtension(fileName));
                if (!distrFolder.exists()) {
                    boolean created = distrFolder.mkdir();
                    if (!created) {
                        String errMsg1 = String.format(DIR_MAKE_ERROR_MESSAGE, distrFolder);
                        log.error(errMsg1);
                        throw new HelpNotFoundException(errMsg1);
                    }
                }
                try (InputStream distrStream = new DataInputStream(new FileInputStream(distrPath + File.separator + fileName))) {
                    extractZip(distrStream, distrFolder.toString());
                }
                distrPath = distrFolder.toString();
                pattern = "delta-ko-app" + FILE_NAME_PATTERN + ".zip";
                distrFileList = getFileList(Paths.get(distrPath), pattern.toLowerCase());
                log.trace("getZipFileInfo: distrPath '{}' distrFileList '{}'", distrPath, distrFileList);
                if (distrFileList.isEmpty()) {
                    log.error(String.format(FILE_NOT_FOUND_MESSAGE, pattern));
                    throw new HelpNotFoundException(errMsg);
                }
                // Takes the last name in walk order; unlike the outer search, no version
                // comparison is done here.
                fileName = distrFileList.get(distrFileList.size() - 1);
            }
            return Map.of("distrPath", distrPath, FILE_NAME_ATTR, fileName);
        }
        log.error(String.format(FILE_NOT_FOUND_MESSAGE, pattern));
        throw new HelpNotFoundException(errMsg);
    }

    /**
     * Returns the first archive entry that is a file, has "Readme" in its name (case-sensitive)
     * and a "docx" extension in any case; if none matches, HelpNotFoundException is thrown.
     */
    public byte[] getReadmeFile(String zipFilePath) throws HelpFileException, IOException, HelpNotFoundException {
        log.info("getReadmeFile: zipFilePath '{}'", zipFilePath);
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().contains("Readme") &&
                        FilenameUtils.getExtension(entry.getName()).equalsIgnoreCase("docx")) {
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        return IOUtils.toByteArray(inputStream);
                    }
                }
            }
        }
        throw new HelpNotFoundException("Файл Readme*.docx с информацией об обновлениях РОКО не найден");
    }

    /**
     * The doc folder is the temp path with every "tmp" replaced by "doc"; the pattern is
     * lowercased before matching, so "Readme" is searched as "readme". Returns false rather than
     * throwing when the folder is missing.
     */
    public boolean checkDocFile(String type) throws IOException {
        String pathDoc = configService.getPathTemp().replace("tmp", "doc");
        if (!new File(pathDoc).exists()) {
            return false;
        }
        String pattern = "Readme_delta-ko-" + type + FILE_NAME_PATTERN + (type.equals("meta") ? ".docx" : "*.docx");  // в конце .docx для МД, *.docx для РОКО
        List<String> docFileList = getFileList(Paths.get(pathDoc), pattern.toLowerCase());
        log.trace("checkDocFile: docFileList '{}'", docFileList);
        return !docFileList.isEmpty();
    }

    /**
     * Same version choice as getZipFileInfo, applied to readme documents in the doc folder:
     * "Readme_delta-ko-meta-1.12" splits into Readme_delta, ko, meta, 1.12, so index 3 is again
     * the version.
     */
    public Map<String, String> getDocFileInfo(String type) throws IOException, HelpNotFoundException {
        String errMsg = String.format("Файл Readme*.docx с информацией об обновлениях %s не найден", (type.equals("meta") ? "МД" : "РОКО"));
        String pathDoc = configService.getPathTemp().replace("tmp", "doc");
        if (!new File(pathDoc).exists()) {
            log.error(String.format(DIR_NOT_EXIST_MESSAGE, pathDoc));
            throw new HelpNotFoundException(errMsg);
        }
        String pattern = "Readme_delta-ko-" + type + FILE_NAME_PATTERN + (type.equals("meta") ? ".docx": "*.docx");  // в конце .docx для МД, *.docx для РОКО
        List<String> docFileList = getFileList(Paths.get(pathDoc), pattern.toLowerCase());
        log.trace("getDocFileInfo: docFileList '{}'", docFileList);
        Comparator<String> comp = (first, second) -> {
            String[] aa = first.split("\\.");
            String[] bb = second.split("\\.");
            for (int i = 0; i < Math.min(aa.length, bb.length); i++) {
                int r = Integer.compare(Integer.valueOf(aa[i]), Integer.valueOf(bb[i]));
                if (r != 0) {
                    return r;
                }
            }
            return Integer.compare(aa.length, bb.length);
        };
        String fileName = null;
        if (!docFileList.isEmpty()) {
            List<String> versionList = new ArrayList<>();
            for (String name : docFileList) {
                versionList.add(FilenameUtils.removeExtension(name).split("-")[3]);
            }
            versionList.sort(comp);
            for (String name : docFileList) {
                if (name.contains(versionList.get(versionList.size() - 1))) {
                    fileName = name;
                }
            }
            return Map.of("docPath", pathDoc, FILE_NAME_ATTR, fileName);
        }
        log.error(String.format(FILE_NOT_FOUND_MESSAGE, pattern));
        throw new HelpNotFoundException(errMsg);
    }

    /**
     * Any failure, including a missing file, is reported as HelpNotFoundException.
     */
    public byte[] getReadmeFile2(String docFilePath) throws HelpNotFoundException {
        log.info("getReadmeFile2: docFilePath '{}'", docFilePath);
        try (InputStream inputStream = new FileInputStream(docFilePath)) {
            return IOUtils.toByteArray(inputStream);
        } catch (Exception e) {
            throw new HelpNotFoundException("Файл Readme*.docx с информацией об обновлениях РОКО не найден");
        }
    }

    /**
     * Shortcut that saves the readme of the metadata update and drops the boolean result.
     */
    public void saveReadmeFile() throws Exception {
        saveReadmeFile("meta");
    }

    /**
     * Copies every Readme*.docx entry from the newest update archive of the given type into the
     * doc folder under its base name, overwriting existing files. Errors from getZipFileInfo
     * propagate; failures after it return false at the first error; true is also returned when the
     * archive has no readme entry.
     */
    public boolean saveReadmeFile(String type) throws Exception {
        if (getDownloadFolder() == null) {
            setDownloadFolder(null);
        }
        String pathDoc = configService.getPathTemp().replace("tmp", "doc");
        if (!new File(pathDoc).exists()) {
            log.error(String.format(DIR_NOT_EXIST_MESSAGE, pathDoc));
            return false;
        }
        Map<String, String> resultMap = getZipFileInfo(type, false);
        try (ZipFile zipFile = new ZipFile(resultMap.get("distrPath") + File.separator + resultMap.get(FILE_NAME_ATTR))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().contains("Readme") &&
                        FilenameUtils.getExtension(entry.getName()).equalsIgnoreCase("docx")) {
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        // Zip entry names use "/" on every platform, so the text after the last
                        // "/" is the base name: "docs/Readme_x.docx" gives "Readme_x.docx".
                        int index = entry.getName().lastIndexOf("/");
                        String fileName = entry.getName().substring(index + 1);
                        log.info("saveReadmeFile: entry.getName() '{}' File.separator '{}' fileName '{}'", entry.getName(), File.separator, fileName);
                        File targetFile = new File(pathDoc, fileName);
                        byte[] dataForWriting = IOUtils.toByteArray(inputStream);
                        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                            outputStream.write(dataForWriting);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            return false;
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            log.error(e.getMessage());
            return false;
        }
    }

    /**
     * Unpacks a zip stream into extractDirectory and returns entry names in archive order. Each
     * entry path is normalized and must stay under the target folder, otherwise extraction stops
     * with FileExtractZipException, leaving entries already written in place. The caller owns and
     * closes inputStream.
     */
    public List<String> extractZip(InputStream inputStream, String extractDirectory) throws FileExtractZipException {
        List<String> entryList = new ArrayList<>();
        try {
            ZipArchiveInputStream stream = new ZipArchiveInputStream(inputStream);
            ArchiveEntry archiveEntry;
            Path basePath = Paths.get(extractDirectory).toAbsolutePath().normalize();
            while ((archiveEntry = stream.getNextEntry()) != null) {
                Path path = Paths.get(extractDirectory, archiveEntry.getName());
                // An entry named "../x.txt" normalizes to a path beside the target folder and is
                // rejected before anything is written for it.
                if (!path.toAbsolutePath().normalize().startsWith(basePath)) {
                    String errMsg = String.format("Элемент архива %s находится вне каталога %s", archiveEntry.getName(), extractDirectory);
                    log.error(errMsg);
                    throw new FileExtractZipException(errMsg);
                }
                entryList.add(archiveEntry.getName());
                File file = path.toFile();
                if (archiveEntry.isDirectory()) {
                    // Folders are created only when missing; mkdirs returning false on a missing
                    // folder stops extraction.
                    if (!file.isDirectory()) {
                        boolean created = file.mkdirs();
                        if (!created) {
                            String errMsg = String.format(DIR_MAKE_ERROR_MESSAGE, file);
                            log.error(errMsg);
                            throw new FileExtractZipException(errMsg);
                        }
                    }
                } else {
                    File parent = file.getParentFile();
                    if (!parent.isDirectory()) {
                        boolean created = parent.mkdirs();
                        if (!created) {
                            String errMsg = String.format(DIR_MAKE_ERROR_MESSAGE, parent);
                            log.error(errMsg);
                            throw new FileExtractZipException(errMsg);
                        }
                    }
                    // Default open options create or truncate the target, so an existing file is
                    // overwritten.
                    try (OutputStream outputStream = Files.newOutputStream(path)) {
                        // Copying from the archive stream reads only the current entry's data;
                        // getNextEntry then moves on to the next entry.
                        IOUtils.copy(stream, outputStream);
                        // Restores the entry's modification time; failure is only logged, because
                        // the content is already written.
                        boolean restored = new File(extractDirectory, archiveEntry.getName()).setLastModified(archiveEntry.getLastModifiedDate().getTime());
                        if (!restored) {
                            log.warn(String.format("Не удалось восстановить дату и время модификации файла %s после извлечения", archiveEntry.getName()));
                        }
                    }
                }
            }
            return entryList;
        } catch (IOException e) {
            log.error(e.getMessage());
            // Every IOException, including a corrupt archive, is wrapped with its message prefixed
            // by ". " when the message is present.
            throw new FileExtractZipException(String.format("Ошибка при разархивировании файла %s", (e.getMessage() != null) ? ". " + e.getMessage() : ""));
        }
    }
}
