/*
 * Base for asynchronous report jobs. start() puts the title and description on the report, hands
 * the report to the MainLogic instance, runs the subclass's execute(), then renames the produced
 * file by template and wraps the outcome in an AsyncProcessResult. A user cancel, a detected error
 * and any other Throwable each become a result with its own status text, the cancel or error flag,
 * and a content type chosen by whether the message starts with "{". However start() ends, its
 * finally block saves debug output when enabled, shows statistics, cleans up and drops the
 * instance, then clears running.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;
import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.ErrorFoundException;

/**
 * Реализация асинхронных заданий
 */
abstract class AsyncProcessBase implements AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(AsyncProcessBase.class);
    static final String FILENAME_NOT_DEFINED = "Имя файла результата не определено";
    static final String FILE_NOT_FOUND = "Файл не найден";
    protected static final String ASYNC_SUCCESS = "";
    protected final String metod;
    protected MainLogic instance;
    protected final String code;
    protected final String date;
    protected final String bik;
    protected final String key_r;
    protected final String groupcode;
    protected String message;
    protected String result;
    protected boolean error;
    protected boolean cancel;
    protected String fileName;
    protected String fileNameTemplate; // Устанавливается в setTemplateFileName()
    protected ContentType contentType; // Устанавливается в setContentType()
    /**
     * Volatile so that other threads polling isRunning() see the false written at the end of
     * start().
     */
    protected volatile boolean running = true;
    /**
     * Stays true until setTemplateFileName() has run once. If execute() already called it, start()
     * skips the second rename.
     */
    protected boolean bTemplateFileName = true;

    /**
     * @param action задание на получение отчёта
     * @param instance бизнес-логика
     */
    protected AsyncProcessBase(String action, MainLogic instance) {
        this.metod = action;
        this.instance = instance;
        this.code = instance.getCode();
        this.date = instance.getDate();
        this.bik = instance.getBik();
        // key_r is read from the instance variable named by the current segment. The constructor
        // dereferences instance, so it needs a non-null one.
        this.key_r = instance.getVar(MainLogic.getCURRENT_SEGMENT());
        this.groupcode = instance.getGroupcode();
    }

    public String getTitle() {
        return String.format("Ядро.%s", metod);
    }

    public String getDesc() {
        return String.format("code=%s; date=%s; bik=%s; key_r=%s", code, date, bik, key_r);
    }

    @Override
    public AsyncProcessResult start(Map<String, Object> args, AsyncProcessReport report) throws Exception {
        report.setTitle(getTitle());
        report.setDesc(getDesc());
        try {
            instance.setAsyncProcessReport(report);
            execute();
            if (bTemplateFileName) {
                setTemplateFileName();
            }
            // A null result means execute() produced nothing. The text is stored first, so the
            // Throwable catch below keeps it instead of replacing it with the exception message.
            if (result == null) {
                result = "Результат выполнения неопределён";
                throw new Exception("Результат выполнения неопределён");
            }
            return new AsyncProcessResult("Выполнено", result);
        } catch (CancelByUserException cancelException) {
            result = getMessage(cancelException);
            log.error(CancelByUserException.getDEFAULT_MESSAGE());
            cancel = true;
            setContentType(result);
            return new AsyncProcessResult(CancelByUserException.getDEFAULT_MESSAGE(), result);
        } catch (ErrorFoundException errorFoundException) {
            result = getMessage(errorFoundException);
            log.info("Выявлена ошибка");
            error = true;
            setContentType(result);
            return new AsyncProcessResult("Выявлена ошибка", result);
        } catch (Throwable e) {
            log.error(StackTrace.getPrintStackTrace(e, AsyncProcessBase.class));
            // result may already hold a message set before the throw, for example by
            // checkMetadataExist() or the null-result check, and that message is kept.
            if (result == null) {
                result = getMessage(e);
            }
            error = true;
            setContentType(result);
            return new AsyncProcessResult("Ошибка", result);
        } finally {
            // Cleanup has its own try, so a failure here is only logged and running is still set
            // to false.
            try {
                if (instance != null) {
                    if (instance.isCtrlDebug()) {
                        AsyncProcessBase.storeJdebug(instance, getId());
                    }
                    instance.statistic_show();
                    instance.cleanup();
                    // With the instance dropped, a later setInfo() call does nothing.
                    instance = null;
                }
            } catch (Throwable e) {
                log.error("{}.finally: {}", report.getProcessId(), StackTrace.getPrintStackTrace(e, AsyncProcessBase.class));
            }
            running = false;
        }
    }

    @Override
    public String toString() {
        return result != null ? result : "неизвестен";
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use the dotted id. Two jobs with the same method, code, date, bik
        // and key_r therefore count as the same job in sets and maps.
        if (this == obj) return true;
        if (obj instanceof AsyncProcessBase) {
            return getId().equals(((AsyncProcessBase) obj).getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    abstract void execute() throws Exception;

    String getMetod() {
        return metod;
    }

    String getResult() {
        return result;
    }

    boolean isError() {
        return error;
    }

    boolean isCancel() {
        return cancel;
    }

    String getFileName() {
        return fileName;
    }

    String getFileNameTemplate() {
        return fileNameTemplate;
    }

    ContentType getContentType() {
        return contentType;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Extra args are key/value pairs appended after the fixed fields, and an odd count throws. For
     * example, makeJson("ok", "rows", 5) adds rows=5 after message. The builder is returned
     * without end(), so the caller can add more fields first.
     */
    protected JsonStringBuilder makeJson(String message, Object... args) {
        if (args.length % 2 == 1) {
            throw new IllegalArgumentException("Нечётное количество аргументов");
        }
        JsonStringBuilder result = new JsonStringBuilder()
                .begin()
                .append("code", code)
                .append("date", date)
                .append("bik", bik)
                .append("key_r", key_r)
                .append("message", message);
        int index = 0;
        while (index < args.length) {
            // Java evaluates the two index++ left to right, so the key comes from the even
            // position and the value from the next one. A key that is not a String throws
            // ClassCastException.
            result.append((String) args[index++], args[index++]);
        }
        return result;
    }

    protected String getJson(String message) {
        // Closes the builder with only the base fields. A message built this way starts with "{",
        // so setContentType() marks it as JSON.
        return makeJson(message).end().toString();
    }

    protected void setInfo(String info) {
        if (instance != null) {
            instance.setInfo(info);
        }
    }

    protected void checkMetadataExist() throws Exception {
        if (!instance.isMetadataExist()) {
            result = "Отсутствуют метаданные";
            log.error("Отсутствуют метаданные");
            throw new Exception(result);
        }
    }

    /**
     * Only an existing file that does not end in .json is renamed, to the name from
     * FileNameTemplate.get().
     */
    protected void setTemplateFileName() {
        File file = null;
        Boolean existFile = null;
        if (fileName != null && !fileName.isEmpty()) {
            fileName = SysUtils.getCrossPlatformFileName(fileName);
            file = new File(fileName);
            existFile = file.exists();
            if (existFile && !file.getName().endsWith(".json")) {
                try {
                    // Получим имя файла по шаблону
                    File fileNew = new File(FileNameTemplate.get(code, date, bik, instance, file));
                    fileNameTemplate = fileNew.getName();
                    // Переименуем файл
                    String oldPath = file.getPath();
                    String newPath = fileNew.getPath();
                    // The comparison ignores case, so a template name differing only in letter
                    // case causes no rename.
                    if (!oldPath.equalsIgnoreCase(newPath)) {
                        if (file.renameTo(fileNew)) {
                            log.info("/{}.pattern: old={}; new={}", metod, file.getName(), fileNameTemplate);
                            file = fileNew;
                            fileName = fileNew.getPath();
                        } else {
                            log.error("/{}.rename_error: from={}; to={}", metod, file.getName(), fileNameTemplate);
                        }
                    }
                } catch (Exception e) {
                    log.error(StackTrace.getPrintStackTrace(e, this.getClass()));
                    // On any error from the template or the rename, the template name falls back
                    // to the file's current name.
                    fileNameTemplate = file.getName();
                }
            }
        }
        // existFile is null when no file name was set, and size is logged only for a file that
        // exists.
        log.info("/{}.end: exist={}; filename={}; size={}", metod, existFile, fileName, existFile != null && existFile ? String.valueOf(file.length()) : null);
        bTemplateFileName = false;
    }

    protected void checkCancelByUser() {
        // Cancellation is either an interrupted thread or the instance variable "cancel$user"
        // equal to "1". The exception thrown here reaches start(), which turns it into a cancel
        // result.
        if (Thread.currentThread().isInterrupted() || instance.getVar("cancel$user").equals("1")) {
            throw new CancelByUserException();
        }
    }

    private static void storeJdebug(MainLogic instance, String suffix) {
        // The debug file is closed before it is moved, so the moved copy holds all the output
        // written so far.
        instance.closeJDebug();
        File jdebug = instance.getFileJdebug();
        if (jdebug.exists()) {
            try {
                // The file goes to the log directory as jdebug-<id>.txt and replaces an existing
                // file of that name. A failed move is only logged.
                Files.move(jdebug.toPath(), Paths.get(Config.getLogPath().toString(), String.format("jdebug-%s.txt", suffix)), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.info("jdebug: {}", jdebug.getPath());
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Сохранение файла с отладочной информацией jdebug
     * @param instance бизнес-логика
     * @param metod метод
     * @param code код формы
     * @param date отчётная дата
     * @param bik БИК
     * @param key_r ключ сегмента
     */
    static void storeJdebug(MainLogic instance, String metod, String code, String date, String bik, String key_r) {
        // Static entry point for callers without a process object. It builds the same id that an
        // instance would use.
        storeJdebug(instance, getId(metod, code, date, bik, key_r));
    }

    /**
     * Fields are joined with dots, and key_r is added only when it is non-empty. For example,
     * ("calc","F1","d1","044","") gives "calc.F1.d1.044", and key_r "s2" makes it
     * "calc.F1.d1.044.s2".
     */
    private static String getId(String metod, String code, String date, String bik, String key_r) {
        StringBuilder sb = new StringBuilder();
        sb.append(metod)
                .append('.')
                .append(code)
                .append('.')
                .append(date)
                .append('.')
                .append(bik);
        if (key_r != null && !key_r.isEmpty()) {
            sb.append('.')
                    .append(key_r);
        }
        return sb.toString();
    }

    private String getId() {
        return getId(metod, code, date, bik, key_r);
    }

    private void setContentType(String message) {
        // Every caller in start() passes a result that has already been set to non-null text.
        contentType = message.startsWith("{") ? ContentType.APPLICATION_JSON : ContentType.TEXT_PLAIN;
    }

    private static String getMessage(Throwable e) {
        // Falls back to the exception class name when there is no message, so the result is never
        // null.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

}
