/*
 * Runs one background upload session per create call. The constructor parses a JSON request,
 * checks access and required fields, starts a worker thread and registers the session under a
 * random id in a static map. chunk writes each text piece to a numbered file in the session's temp
 * folder. Meanwhile the worker deletes the requested old rows, then reads the chunk files in order
 * and batch-inserts their records on one connection with auto-commit off. save stops intake and
 * waits for the worker to commit, while delete interrupts it so it rolls back; a stored worker
 * failure is rethrown on the next call with that id.
 */
package ru.ixravik.delta.core.services;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.FileIO;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.services.FrmCtrlEngine;

class DataSaver {
    private final static Logger log = LoggerFactory.getLogger(DataSaver.class);
    /**
     * Rows per executeBatch cycle. The counter starts here and is tested before it is decremented,
     * so the first execution happens on the 1001st added row and then after every further 1001
     * rows.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Idle limit of 180000 ms (three minutes) for the worker while it waits for new chunks;
     * exceeding it fails the session.
     */
    private final static int TIMEOUT = 3 * 60 * 1000;
    private final static Gson gson = new Gson();
    /**
     * All live sessions by id. Every access is made while holding the DataSaver class lock, either
     * in the static synchronized get or in the synchronized block of the constructor.
     */
    private final static Map<String, DataSaver> storage = new HashMap<>();

    private final String id;
    private final int bik;
    private final String s_bik;
    private final Timestamp date;
    private final String s_date;
    private final String groupcode;
    private final List<String> files;
    /**
     * Each entry is a two-element list giving the CODE and KEY_R values for the records whose
     * leading number selects it.
     */
    private final List<List<String>> index;
    /**
     * Maps CODE to KEY_R; each pair deletes the existing rows with this bik, date, code and key
     * before loading.
     */
    private final Map<String, String> changes_full;
    /**
     * Maps CODE to KEY_R to a list of STRCODE values; each strcode in it produces one narrower
     * delete.
     */
    private final Map<String, Map<String, List<String>>> changes_partial;
    private final NotificationServiceEx notificationService;

    private final File tempPath;
    /**
     * Chunk files in arrival order. Caller threads append to it while the worker reads its size
     * and elements, which the copy-on-write list allows without extra locking.
     */
    private final List<File> chunks = new CopyOnWriteArrayList<>();
    private final Thread thread;
    /**
     * Count of inserted records. It is written only by the worker and read in save after join.
     */
    private volatile int records = 0;
    /**
     * Holds the first non-interrupt failure of the worker; InterruptedException is not stored
     * here.
     */
    private final AtomicReference<Exception> exception = new AtomicReference<>(null);
    /**
     * Whichever of save or delete first wins tryLock goes ahead; a call from another thread while
     * the lock is held gets the stopping error.
     */
    private final AtomicReference<Lock> lock = new AtomicReference<>(new ReentrantLock());
    /**
     * Set under the instance monitor, so a chunk call already in progress finishes first and later
     * chunk calls are rejected.
     */
    private volatile boolean locking = false;
    /**
     * Cleared by save; the worker then drains the remaining chunks and commits instead of waiting
     * for more.
     */
    private volatile boolean working = true;
    /**
     * False while chunk is writing a file, so the idle timeout cannot fire during a slow write.
     */
    private volatile boolean timeout = true;
    /**
     * Refreshed after every chunk write and every chunk load; the idle check measures from this
     * time.
     */
    private volatile long last_active_time = System.currentTimeMillis();

    /**
     * The access check runs before field validation, and the worker starts only after all
     * validation has passed, so a rejected request leaves no thread and no map entry. Fields read
     * as String must be JSON strings, otherwise the casts fail, and bik must parse as an int.
     */
    private DataSaver(final String json, AccessVerification accessVerification, NotificationServiceEx notificationService) throws Exception {
        id = UUID.randomUUID().toString();
        final Map m;
        synchronized (gson) {
            m = gson.fromJson(json, Map.class);
        }
        groupcode = (String) m.get("groupcode");
        s_bik = (String) m.get("bik");
        // -1 marks a missing bik and is rejected below.
        bik = s_bik != null ? Integer.valueOf(s_bik) : -1;
        s_date = (String) m.get("date");
        date = s_date != null ? new Timestamp(SysUtils.dfUTC_DATE.parse(s_date).getTime()) : null;
        files = (List<String>) m.get("files");
        index = (List<List<String>>) m.get("index");
        final String elocode = (String) m.get("elocode");
        log.info("create: bik={} date={} elocode={} groupcode={} index={} id={}", bik, s_date, elocode, groupcode, index, id);
        accessVerification.check(elocode);
        if (bik == -1 || date == null || groupcode == null || index == null || index.size() == 0) {
            throw new InvalidParameterException("Отсутствуют обязательные поля: bik/date/elocode/(index > 0)");
        }
        // Each index entry needs exactly two values because the insert binds them to CODE and
        // KEY_R.
        for (final List<String> elem : index) {
            if (elem.size() != 2) {
                log.error("create: index={}", index);
                throw new InvalidParameterException("Некорректная структура индекса");
            }
        }
        // Both change sets are optional; a missing changes object leaves both null, and the worker
        // then skips the deletes.
        Map<String, Map> changes = (Map<String, Map>) m.get("changes");
        if (changes != null) {
            changes_full = (Map<String, String>) changes.get("full");
            changes_partial = (Map<String, Map<String, List<String>>>) changes.get("partial");
        } else {
            changes_full = null;
            changes_partial = null;
        }
        this.notificationService = notificationService;
        tempPath = Config.getTempPath(id);
        thread = new Thread(() -> {
            log.info("run {}", id);
            run();
        }, id);
        // The thread starts before the session is registered, but callers only learn the id after
        // registration, so no chunk call can arrive earlier.
        thread.start();
        synchronized (DataSaver.class) {
            storage.put(id, this);
        }
    }

    /**
     * Returns the new session id that chunk, save and delete expect.
     */
    static String create(final String json, AccessVerification accessVerification, NotificationServiceEx notificationService) throws Exception {
        return new DataSaver(json, accessVerification, notificationService).id;
    }

    /**
     * Keeps the session registered. save and delete remove it from the map before acting, so any
     * later call with the same id gets a not-found error.
     */
    static void chunk(final String id, final String data) throws Exception {
        get(id, false).chunk(data);
    }

    static void delete(final String id) throws Exception {
        get(id, true).delete();
    }

    static void save(final String id) throws Exception {
        get(id, true).save();
    }

    /**
     * Looks up or removes the session, then rethrows a stored worker failure. For a plain lookup
     * the callback first drops the failed session from the map, so the error is reported once and
     * the id afterwards reads as not found.
     */
    private synchronized static DataSaver get(final String id, final boolean remove) throws Exception {
        final DataSaver saver = remove ? storage.remove(id) : storage.get(id);
        if (saver == null) {
            throw new InvalidParameterException(String.format("Процесс %s не найден", id));
        }
        check_exception(saver, new Runnable() {
            @Override
            public void run() {
                if (!remove) {
                    storage.remove(id);
                }
            }
        });
        return saver;
    }

    /**
     * Synchronized so that numbering by list size stays unique: the first call writes 0.dat, the
     * next 1.dat. The bytes use the platform default charset, as does the FileReader the worker
     * reads them with.
     */
    private synchronized void chunk(final String data) throws Exception {
        if (locking) {
            process_stops();
        }
        try {
            timeout = false;
            log.info("chunk {} block {} size {}", id, chunks.size(), data.length());
            final File file = new File(tempPath, String.valueOf(chunks.size()) + ".dat");
            try (final OutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(data.getBytes());
            }
            chunks.add(file);
        } finally {
            // Runs even when the write fails, restoring the idle check and restarting its clock.
            last_active_time = System.currentTimeMillis();
            timeout = true;
        }
    }

    /**
     * Interrupting the worker makes its sleep, or its next batch check, throw
     * InterruptedException, which rolls back and discards report files. join waits for that
     * cleanup to finish.
     */
    private void delete() throws InterruptedException {
        if (lock.get().tryLock()) {
            synchronized (this) {
                locking = true;
            }
            thread.interrupt();
            thread.join();
            log.info("delete {}", id);
        } else {
            process_stops();
        }
    }

    /**
     * The first check reports a failure that happened before save. Then intake is blocked, the
     * worker is told to finish and is joined, and the second check reports a failure during the
     * final load or commit.
     */
    private void save() throws Exception {
        if (lock.get().tryLock()) {
            check_exception();
            synchronized (this) {
                locking = true;
            }
            working = false;
            thread.join();
            check_exception();
            log.info("save {} record={}", id, records);
        } else {
            process_stops();
        }
    }

    /**
     * Always throws; used to reject calls once the session is stopping.
     */
    private void process_stops() {
        throw new InvalidParameterException(String.format("Процесс %s завершает работу", id));
    }

    /**
     * Both delete phases, the load and the status update share one transaction, so a failure or
     * interruption before commit undoes all of them.
     */
    private void run() {
        Connection connection = null;
        try {
            connection = Config.getConnection();
            connection.setAutoCommit(false);
            {
                if (changes_full != null && changes_full.size() > 0) {
                    log.info("changes_full {}", id);
                    try (final PreparedStatement stmt = connection.prepareStatement(
                            "delete from LDV_FIN_DATAL where bik=? and date_=? and code=? and key_r=?"
                    )) {
                        stmt.setLong(1, bik);
                        stmt.setTimestamp(2, date);
                        int batchSize = BATCH_SIZE;
                        for (final Map.Entry<String, String> param : changes_full.entrySet()) {
                            stmt.setString(3, param.getKey());
                            stmt.setString(4, param.getValue());
                            stmt.addBatch();
                            if (batchSize-- == 0) {
                                stmt.executeBatch();
                                batchSize = BATCH_SIZE;
                            }
                        }
                        // batchSize differs from BATCH_SIZE only when rows were added since the
                        // last execution, so this flushes the remainder.
                        if (batchSize != BATCH_SIZE) {
                            stmt.executeBatch();
                        }
                    }
                }
            }
            {
                if (changes_partial != null && changes_partial.size() > 0) {
                    log.info("changes_partial {}", id);
                    try (final PreparedStatement stmt = connection.prepareStatement(
                            "delete from LDV_FIN_DATAL where bik=? and date_=? and code=? and key_r=? and strcode=?"
                    )) {
                        stmt.setLong(1, bik);
                        stmt.setTimestamp(2, date);
                        int batchSize = BATCH_SIZE;
                        // The nested loops expand code, key_r and strcode into one delete per
                        // strcode; bik and date stay bound from above.
                        for (final Map.Entry<String, Map<String, List<String>>> code : changes_partial.entrySet()) {
                            stmt.setString(3, code.getKey());
                            for (final Map.Entry<String, List<String>> key_r : code.getValue().entrySet()) {
                                stmt.setString(4, key_r.getKey());
                                for (final String strcode : key_r.getValue()) {
                                    stmt.setString(5, strcode);
                                    stmt.addBatch();
                                    if (batchSize-- == 0) {
                                        stmt.executeBatch();
                                        batchSize = BATCH_SIZE;
                                    }
                                }
                            }
                        }
                        if (batchSize != BATCH_SIZE) {
                            stmt.executeBatch();
                        }
                    }
                }
            }
            {
                log.info("wait {}", id);
                try (final PreparedStatement stmt = connection.prepareStatement(
                        "insert into LDV_FIN_DATAL (BIK, DATE_, CODE, KEY_R, STRCODE, VAL) values (?, ?, ?, ?, ?, ?)"
                )) {
                    stmt.setLong(1, bik);
                    stmt.setTimestamp(2, date);
                    // i_index starts at -1 so that the first record always binds CODE and KEY_R.
                    int i_chunk = 0, i_index = -1;
                    var batchSize = BATCH_SIZE;
                    last_active_time = System.currentTimeMillis();
                    // after save() one more pass is made to pick up chunks written meanwhile
                    var again = !working;
                    // Each pass either loads the next chunk file or, with none pending, sleeps 50
                    // ms while working. Once save has cleared working, it takes the final pass and
                    // then breaks.
                    while (true) {
                        if (i_chunk < chunks.size()) {
                            log.info("load {} block {}", id, i_chunk);
                            try (final FileReader fileRead = new FileReader(chunks.get(i_chunk)); final BufferedReader bufferedReader = new BufferedReader(fileRead)) {
                                // line counts records rather than physical lines, because
                                // continuation lines are read inside a record without advancing
                                // it; ready() serves as the end-of-file test.
                                for (int line = 1; bufferedReader.ready(); ++line) {
                                    // line format: "<index> <strcode> ~<value>~;", the value may span several lines
                                    String s = bufferedReader.readLine();
                                    String strcode = null, val = null;
                                    // Worked example: "0 A1 ~12.5~;" gives pos 1 and pos2 4, so
                                    // strcode is "A1" and val is "~12.5~;". Both tilde markers are
                                    // kept and stored in VAL as they are. pos > 0 requires a
                                    // non-empty leading number.
                                    final int pos = s.indexOf(' ');
                                    if (pos > 0) {
                                        int pos2 = s.indexOf(" ~", pos + 1);
                                        if (pos2 > 0) {
                                            strcode = s.substring(pos + 1, pos2);
                                            val = s.substring(pos2 + 1);
                                        }
                                    }
                                    if (strcode == null) {
                                        final String message = String.format("Неизвестный формат: строка=%d; часть=%d; \"%s\"", line, i_chunk, s);
                                        log.error("load: {}", message);
                                        throw new InvalidParameterException(message);
                                    }
                                    {
                                        // A leading number that is not an integer, or lies outside
                                        // the index list, throws and fails the session. CODE and
                                        // KEY_R are rebound only when the number changes.
                                        final int i = Integer.valueOf(s.substring(0, pos));
                                        if (i != i_index) {
                                            i_index = i;
                                            List<String> key_r = index.get(i_index);
                                            for (int l = 0; l < 2; l++) {
                                                stmt.setString(3 + l, key_r.get(l));
                                            }
                                        }
                                    }
                                    s = val;
                                    // Continuation lines are joined with a newline until the value
                                    // ends in ~;, so a value can contain line breaks; running out
                                    // of input first is an error.
                                    while (!s.endsWith("~;")) {
                                        if (bufferedReader.ready()) {
                                            s += '\n';
                                            s += bufferedReader.readLine();
                                        } else {
                                            final String message = String.format("Данные прерываются: строка=%d; часть=%d; \"%s\"", line, i_chunk, s);
                                            log.error("load: {}", message);
                                            throw new InvalidParameterException(message);
                                        }
                                    }
                                    stmt.setString(5, strcode);
                                    stmt.setString(6, s);
                                    ++records;
                                    stmt.addBatch();
                                    // Checking for interruption before each execution lets delete
                                    // stop the load between batches.
                                    if (batchSize-- == 0) {
                                        check_interrupted();
                                        stmt.executeBatch();
                                        batchSize = BATCH_SIZE;
                                    }
                                }
                            }
                            // Flushes the rest of each chunk, so a batch never spans two files.
                            if (batchSize != BATCH_SIZE) {
                                check_interrupted();
                                stmt.executeBatch();
                                batchSize = BATCH_SIZE;
                            }
                            ++i_chunk;
                            last_active_time = System.currentTimeMillis();
                        } else {
                            if (working) {
                                if (timeout && System.currentTimeMillis() - last_active_time >= TIMEOUT) {
                                    throw new Exception("Превышено время бездействия: " + OperationTime.get((long) TIMEOUT));
                                }
                                Thread.sleep(50);
                            } else if (again) {
                                break;
                            } else {
                                again = true;
                            }
                        }
                    }
                }
                // The status update and FrmCtrlEngine.delete receive this connection, so they
                // commit together with the load; report files are confirmed before the commit.
                FormService.setStatus(groupcode, date, bik, FormStatus.RED, connection);
                FrmCtrlEngine.delete(groupcode, s_date, s_bik, connection);
                if (files != null && files.size() > 0) {
                    for (String appcode : files) {
                        new ReportFileService(s_bik, s_date, appcode).confirm();
                    }
                }
                connection.commit();
                // Notification runs after commit, so its failures are only logged; a false result
                // from SysUtils.runnable is logged as a timeout.
                if (!SysUtils.runnable(() -> {
                    try {
                        notificationService.updateFrmStatus(groupcode, s_date, bik);
                    } catch (Exception e) {
                        log.warn(StackTrace.getPrintStackTrace(e, getClass()));
                    }
                })) {
                    log.warn("shell notify interrupted by timeout");
                }
            }
        } catch (Exception e) {
            // An interruption comes from delete and is not stored, so it is never rethrown to
            // callers; any other failure is kept for the next call on this id.
            if (e instanceof InterruptedException) {
                log.warn("interrupted {}", id);
            } else {
                exception.set(e);
                log.error("exception {} {}", id, StackTrace.getPrintStackTrace(e, DataSaver.class));
            }
            // Report files are discarded on the failure path one by one, so an IOException on one
            // file does not skip the rest.
            if (files != null && files.size() > 0) {
                for (String appcode : files) {
                    try {
                        new ReportFileService(s_bik, s_date, appcode).discard();
                    } catch (IOException e2) {
                        log.error("rollback.files {} appcode={} {}", id, appcode, e2.getMessage());
                    }
                }
            }
            try {
                if (connection != null) {
                    connection.rollback();
                }
            } catch (SQLException e2) {
                log.error("rollback {} {}", id, e2.getMessage());
            }
        } finally {
            // Runs on success and on failure: it closes the connection and removes all chunk files
            // and the temp folder.
            Config.CloseConnection(connection);
            for (File file : chunks) {
                FileIO.deleteSilently(file);
            }
            FileIO.deleteSilently(tempPath);
            log.info("finally {}", id);
        }
    }

    /**
     * Thread.interrupted clears the flag while testing it, so the interruption is reported once as
     * InterruptedException.
     */
    private void check_interrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * The callback runs before the rethrow, and only when a failure is stored.
     */
    private static void check_exception(DataSaver saver, final Runnable runnableBeforeIfExceptionExist) throws Exception {
        final Exception e = saver.exception.get();
        if (e != null) {
            if (runnableBeforeIfExceptionExist != null) {
                runnableBeforeIfExceptionExist.run();
            }
            throw e;
        }
    }

    private void check_exception() throws Exception {
        check_exception(this, null);
    }

    /**
     * Called with the request's elocode before any field validation; throwing rejects the session.
     */
    @FunctionalInterface
    public interface AccessVerification {
        void check(String elocode) throws Exception;
    }
}
