/*
 * Runs one asynchronous calculation over a MainLogic instance and turns its outcome into an
 * AsyncProcessResult. The constructor copies the identifying values from the instance, and
 * start(args, report) polls every 20 ms until start() sets running; only then does it call the
 * subclass's execute() and the optional template rename. Each way execute can end (success, user
 * cancel, warning, found error, any other Throwable) sets result, its flags and the content type.
 * The finally block stores the jdebug file, cleans up and drops the instance under the lock that
 * flushJDebug also takes, clears running and fires the callback on a new thread.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
import ru.ixravik.delta.exception.WarningException;

/**
 * Расчёт в асинхронном режиме
 */
abstract class AsyncProcess implements ru.ixravik.delta.async.api.AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(AsyncProcess.class);
    static final String FILENAME_NOT_DEFINED = "Имя файла результата не определено";
    static final String FILE_NOT_FOUND = "Файл не найден";
    protected static final String ASYNC_SUCCESS = "";

    /**
     * Operation name; it feeds the title, every log prefix and the process id.
     */
    final protected String metod;
    @FunctionalInterface
    interface CallbackAsyncProcess { void accept(String processId); }
    /**
     * Not final because start sets it to null after cleanup, so setInfo and flushJDebug check for
     * null before using it.
     */
    protected MainLogic instance;
    protected final CallbackAsyncProcess callback;
    protected final String code;
    protected final String date;
    protected final String bik;
    final private String frame;
    /**
     * Value of the instance's current-segment variable, read once; it is optional in the id.
     */
    protected final String key_r;
    protected final String groupcode;
    protected final TemplateFileName template;
    // выход
    protected String message;
    /**
     * Must be set by execute; if it is still null afterwards, start treats the run as a failure.
     */
    protected String result;
    /**
     * start sets this only on the cancel, warning, found-error and failure paths.
     */
    protected ContentType contentType;
    /**
     * Set only by the catch-all branch; an ErrorFoundException leaves it false.
     */
    private boolean error;
    private boolean cancel;
    private boolean warning;
    /**
     * Result file path set by a subclass; setTemplateFileName normalises it and may replace it
     * with the renamed path.
     */
    protected String fileName;
    protected String fileNameTemplate;

    /**
     * Volatile because start() is called from another thread while start(args, report) polls it;
     * it is cleared again at the end of the run.
     */
    private volatile boolean running = false;
    /**
     * Cleared by setTemplateFileName so that the rename runs at most once, even if a subclass has
     * already called it.
     */
    protected boolean bTemplateFileName = true;
    /**
     * Passed to the success result only; AsyncProcessDebug sets it to false.
     */
    protected boolean needRead = true;
    // блокировка доступа к инстансу при сбросе jdebug и очистке
    private AtomicReference<Lock> lock = new AtomicReference<>(new ReentrantLock());

    /**
     * The instance must be non-null; its values are copied here so that the title, description and
     * id still work after the instance is dropped.
     */
    protected AsyncProcess(final String metod, final MainLogic instance, final CallbackAsyncProcess callback, final TemplateFileName template) {
        this.metod = metod;
        this.instance = instance;
        this.callback = callback;

        this.code = instance.getCode();
        this.date = instance.getDate();
        this.bik = instance.getBik();
        this.frame = instance.getFrame();
        this.key_r = instance.getVar(MainLogic.getCURRENT_SEGMENT());
        this.groupcode = instance.getGroupcode();
        this.template = template;
    }

    // единообразное формирование заголовка операции
    public String getTitle() {
        // For example, metod "Контроль" gives "Ядро.Контроль".
        return String.format("Ядро.%s", metod);
    }

    // единообразное формирование описания операции
    public String getDesc() {
        return String.format("code=%s; date=%s; bik=%s; key_r=%s", code, date, bik, key_r);
    }

    // вызов метода
    @Override
    public AsyncProcessResult start(final Map<String, Object> args, final AsyncProcessReport report) throws Exception {
        while (!running) SysUtils.sleep(20);
        // Reached only after start() has set running.
        log.info("/{}.started ИД: {}", metod, report.getProcessId());

        report.setTitle(getTitle());
        report.setDesc(getDesc());

        try {
            // AsyncProcessDebug.execute reads the process id back from this report, so it must be
            // set before execute runs.
            instance.setAsyncProcessReport(report); // кешируем при отладке
            execute();

            // The rename is skipped if the subclass already did it or turned the flag off.
            if (bTemplateFileName)
                setTemplateFileName();

            if (result == null) {
                // result is filled in before the throw because the catch-all below keeps a
                // non-null result instead of the exception message.
                result = "Результат выполнения неопределён";
                throw new Exception("Результат выполнения неопределён");
            }
            return new AsyncProcessResult("Выполнено", result, needRead);
        } catch (CancelByUserException calcelException) {
            // A user cancel sets only the cancel flag and reports the exception's message.
            result = getMessage(calcelException);
            log.error("/{}.cancel: {}", metod, CancelByUserException.getDEFAULT_MESSAGE());
            cancel = true;
            setContentType(result);
            return new AsyncProcessResult(CancelByUserException.getDEFAULT_MESSAGE(), result);
        } catch (WarningException warningException) {
            result = getMessage(warningException);
            log.info("Выполнено с предупреждением");
            warning = true;
            setContentType(result);
            return new AsyncProcessResult("Выполнено с предупреждением", result);
        } catch (ErrorFoundException errorFoundException) {
            // A found error is reported with the exception's message and sets no flag.
            result = getMessage(errorFoundException);
            log.info("Выявлена ошибка");
            setContentType(result);
            return new AsyncProcessResult("Выявлена ошибка", result);
        } catch (Throwable e) {
            // Also catches Errors; any result set before the failure, such as by
            // checkMetadataExist, is kept.
            log.error(StackTrace.getPrintStackTrace(e, AsyncProcess.class));

            if (result == null)
                result = getMessage(e);
            error = true;
            setContentType(result);
            return new AsyncProcessResult("Ошибка", result);
        } finally {
            // Wrapped in its own try so that a failure while saving or cleaning up cannot stop
            // running from being cleared or the callback from firing.
            try {
                if (instance != null) {
                    // сохранение jdebug
                    if (instance.getFileJdebug() != null)
                        storeJdebug(instance, getId());

                    instance.statistic_show();
                    try {
                        // This is the same lock flushJDebug takes, so a flush never sees an
                        // instance that is being cleaned up or set to null.
                        lock.get().lock();
                        instance.cleanup();
                        instance = null;
                    } finally {
                        lock.get().unlock();
                    }
                }
            } catch (Throwable e) {
                log.error("/{}.finally: {}", report.getProcessId(), StackTrace.getPrintStackTrace(e, AsyncProcess.class));
            }

            // Cleared only after cleanup, so isRunning stays true until the instance is gone.
            running = false;
            // The callback runs on its own thread, named after the worker thread, and may run
            // before the caller receives the result.
            if (callback != null)
                new Thread(() -> callback.accept(report.getProcessId()), Thread.currentThread().getName()).start();
        }
    }

    /**
     * A subclass must set result and may set fileName; throwing CancelByUserException,
     * WarningException or ErrorFoundException picks the matching outcome.
     */
    abstract void execute() throws Exception;

    @Override
    public String toString() {
        return result != null ? result : "неизвестен";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        // Equality depends only on the id, so two processes of any subclass with the same method,
        // code, date, bik and key_r are equal.
        if (obj instanceof AsyncProcess)
            return getId().equals(((AsyncProcess) obj).getId());
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, which keeps the two consistent.
        return getId().hashCode();
    }

    /**
     * Releases the wait loop in start(args, report); without this call that method never proceeds.
     */
    void start() {
        running = true;
    }

    /**
     * May be called from another thread while execute runs; after cleanup it does nothing.
     */
    void flushJDebug() {
        try {
            lock.get().lock();

            if (instance != null)
                instance.flushJDebug();
        } finally {
            lock.get().unlock();
        }
    }

    /**
     * args are key/value pairs whose keys must be Strings, so an odd count throws. For example,
     * makeJson("m", "result", 0) adds result=0 after the fixed fields. The builder is left open,
     * and the caller must call end().
     */
    protected JsonStringBuilder makeJson(final String message, Object... args) {
        if (args.length % 2 == 1)
            throw new IllegalArgumentException("Нечётное количество аргументов");

        JsonStringBuilder result = new JsonStringBuilder()
                .begin()
                .append("code", code)
                .append("date", date)
                .append("bik", bik)
                .append("frame", frame)
                .append("key_r", key_r)
                .append("message", message);

        // Java evaluates the arguments left to right, so each pass takes args[i] as the key and
        // args[i+1] as the value and advances index by two.
        for (int index = 0; index < args.length; )
            result.append((String) args[index++], args[index++]);
        return result;
    }

    protected String getJson(final String message) {
        return makeJson(message).end().toString();
    }

    protected void setInfo(final String info) {
        if (instance != null)
            instance.setInfo(info);
    }

    /**
     * result is set before the throw so that the catch-all in start reports this text instead of
     * the generic exception message.
     */
    protected void checkMetadataExist() throws Exception {
        if (!instance.isMetadataExist()) {
            result = "Отсутствуют метаданные";
            log.error("Отсутствуют метаданные");
            throw new Exception(result);
        }
    }

    /**
     * existFile is null when there is no template or file name; otherwise it records whether the
     * file exists. Only existing files not ending in ".json" are renamed.
     */
    protected void setTemplateFileName() {
        File file = null;
        Boolean existFile;

        if (template == null || fileName == null || fileName.isEmpty())
            existFile = null;
        else {
            fileName = SysUtils.getCrossPlatformFileName(fileName);
            file = new File(fileName);
            if ((existFile = file.exists()) && !file.getName().endsWith(".json"))
                try {
                    // The template name is built from the live instance, which is still set here
                    // because start calls this method before its finally block.
                    File fileNew = new File(FileNameTemplate.get(template, instance, file));
                    fileNameTemplate = fileNew.getName();

                    // The comparison ignores case, so a name that differs only in case is not
                    // renamed.
                    if (!file.getPath().equalsIgnoreCase(fileNew.getPath())) {
                        // If the rename fails, file and fileName keep the old path.
                        if (file.renameTo(fileNew)) {
                            log.info("/{}.pattern: old={}; new={}", metod, file.getName(), fileNameTemplate);
                            file = fileNew;
                            fileName = fileNew.getPath();
                        } else
                            log.error("/{}.rename_error: from={}; to={}", metod, file.getName(), fileNameTemplate);
                    }
                } catch (final Exception e) {
                    log.error(StackTrace.getPrintStackTrace(e, getClass()));
                    // If building the name fails, the original file name is reported instead.
                    fileNameTemplate = file.getName();
                }
        }

        // The size is logged only when the file existed.
        log.info("/{}.end: exist={}; filename={}; size={}", metod, existFile, fileName, existFile != null && existFile ? String.valueOf(file.length()) : null);
        bTemplateFileName = false;
    }

    /**
     * Subclasses call this between steps; it throws when the thread is interrupted or the instance
     * variable "cancel$user" equals "1".
     */
    protected void checkCancelByUser() {
        if (Thread.currentThread().isInterrupted() || instance.getVar("cancel$user").equals("1"))
            throw new CancelByUserException();
    }

    /**
     * Closes the debug file and then moves it into the log directory as jdebug-<suffix>.txt,
     * replacing any earlier file; an IOException is only logged.
     */
    private static void storeJdebug(final MainLogic instance, final String suffix) {
        instance.closeJDebug();
        // сохраняем
        final File jdebug = instance.getFileJdebug();
        if (jdebug.exists())
            try {
                Files.move(jdebug.toPath(), Paths.get(Config.getLogPath().toString(), String.format("jdebug-%s.txt", suffix)), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.info("jdebug: {}", jdebug.getPath());
                log.error(e.getMessage());
            }
    }

    /**
     * Lets callers that have no AsyncProcess store a debug file under the same id format.
     */
    static void storeJdebug(final MainLogic instance, final String metod, final String code, final String date, final String bik, final String key_r) {
        storeJdebug(instance, getId(metod, code, date, bik, key_r));
    }

    /**
     * Example: metod M, code C, date D, bik B and an empty key_r give "M.C.D.B"; a key_r of K
     * gives "M.C.D.B.K".
     */
    private static String getId(final String metod, final String code, final String date, final String bik, final String key_r) {
        StringBuilder sb = new StringBuilder();
        sb.append(metod).append('.').append(code).append('.').append(date).append('.').append(bik);
        if (key_r != null && !key_r.isEmpty())
            sb.append('.').append(key_r);
        return sb.toString();
    }

    private String getId() {
        return getId(metod, code, date, bik, key_r);
    }

    private void setContentType(final String message) {
        // JSON is detected only by a leading '{'; anything else is plain text.
        contentType = message.startsWith("{") ? ContentType.APPLICATION_JSON : ContentType.TEXT_PLAIN;
    }

    protected static String getMessage(final Throwable e) {
        // Falls back to the class name when there is no message; for example, a bare
        // NullPointerException gives "java.lang.NullPointerException".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    String getMetod() {
        return metod;
    }

    String getResult() {
        return result;
    }

    ContentType getContentType() {
        return contentType;
    }

    boolean isError() {
        return error;
    }

    boolean isCancel() {
        return cancel;
    }

    boolean isWarning() {
        return warning;
    }

    String getFileName() {
        return fileName;
    }

    String getFileNameTemplate() {
        return fileNameTemplate;
    }

    boolean isRunning() {
        return running;
    }
}
