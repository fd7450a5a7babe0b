/*
 * Replaces one bank's report data for a date in LDV_FIN_DATAL and marks the loaded forms in
 * ELO_FRM_STATUS, all in one transaction. The public save overloads take either an iterator of
 * parsed maps or a JSON file, build an engine for the parameters and run the private save. That
 * method deletes existing rows for the apps MenuEngine lists for the group, inserts rows from the
 * maps in JDBC batches, then updates or inserts status rows. It commits only if at least one row
 * was inserted. getStatus reads one form's current status.
 */
package ru.ixravik.delta.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ApplicationProperties;
import ru.ixravik.delta.base.MemoryUsageInfo;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.base.ThreadStats;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.StoreDataModel;
import ru.ixravik.delta.core.data.ConnectionClosable;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.exception.StopException;

public class FormDataEngine {
    private static final Logger log = LoggerFactory.getLogger(FormDataEngine.class);

    /**
     * Used when the setting is absent; the bounds below work out to 100 and 100000.
     */
    private static final long BATCH_SIZE_DEFAULT = 500L; //Размер посылки в отсутствие данных в настройках
    private static final long BATCH_SIZE_MIN = BATCH_SIZE_DEFAULT / 5;
    private static final long BATCH_SIZE_MAX = 200L * BATCH_SIZE_DEFAULT;

    /**
     * App key of a special section: it is loaded even though it is not in the app list, and its
     * KEY_R values are app or form codes.
     */
    private static final String ATTRIB2 = "$attrib$2";
    private static final String PREFIX = "upload.save.";
    private static final String DELETE_TYPE_SIZE_VAR_NAME = PREFIX + "delete.batch";
    public static final String BATCH_SIZE_VAR_NAME = PREFIX + "batch";

    private final String code;
    private final Date date;
    private final java.sql.Date dateSQL;
    private final String dateString;
    private final String bik;
    private final int bikInt;
    private final String key_r;
    private final String group;

    /**
     * Volatile because the debug statistics thread reads it while the insert loop increments it.
     */
    private volatile int iCount;
    /**
     * Feed only the final log line: the longest VAL string and a running size estimate.
     */
    private int iMaxLength = 0, iLength = 0;
    /**
     * Countdown to the next executeBatch, kept in a field because the insert lambdas cannot change
     * a local.
     */
    private long batchSize;

    /**
     * Обёртка SQLException для проброса из лямбда-выражений.
     */
    private static class UnsupportedSQLException extends RuntimeException {
        /**
         * Kept so the private save can rethrow the original SQLException once the lambdas have
         * unwound.
         */
        private final SQLException e;
        private UnsupportedSQLException(final SQLException e) {
            super();
            this.e = e;
        }
    }

    /**
     * The date must parse with dfUTC_DATE, otherwise ParseException is thrown, and bik must be a
     * decimal int. An empty key_r becomes null, meaning all keys, and a null group falls back to
     * code.
     */
    private FormDataEngine(String code, String date, String bik, String key_r, String group) throws ParseException {
        this.code = code;
        this.date = SysUtils.dfUTC_DATE.parse(date);
        this.dateSQL = new java.sql.Date(this.date.getTime());
        this.dateString = date;
        this.bik = bik;
        this.bikInt = Integer.parseInt(bik);
        this.key_r = key_r != null && key_r.length() > 0 ? key_r : null;
        this.group = group != null ? group : code;
    }

    public static int save(String code, String date, String bik, String key_r, String group, Iterator<Map<String, StoreDataModel.StoreCodeMap>> codeMapiterator) throws Exception {
        FormDataEngine formDataEngine = new FormDataEngine(code, date, bik, key_r, group);
        return formDataEngine.save(codeMapiterator);
    }

    /**
     * Parses the whole file into memory and feeds it as a one-element iterator, so both sources go
     * through the same save path.
     */
    public static int save(String code, String date, String bik, String key_r, String group, File file) throws Exception {
        log.debug("prepare: code={}; date={}; bik={}; fileName={}", code, date, bik, file.getPath());
        try (Reader reader = new FileReader(file, SysUtils.csUTF8); MemoryUsageInfo memoryUsageInfo = new MemoryUsageInfo();) {
            Map<String, StoreDataModel.StoreCodeMap> map = new Gson().fromJson(reader, new TypeToken<Map<String, StoreDataModel.StoreCodeMap>>() {}.getType());
            memoryUsageInfo.info();

            FormDataEngine formDataEngine = new FormDataEngine(code, date, bik, key_r, group);

            return formDataEngine.save(new Iterator<Map<String, StoreDataModel.StoreCodeMap>>() {
                // Yields the map once; a second next throws NoSuchElementException, as the
                // Iterator contract requires.
                private boolean ready = true;

                @Override
                public boolean hasNext() {
                    return ready;
                }

                @Override
                public Map<String, StoreDataModel.StoreCodeMap> next() {
                    if (hasNext()) {
                        ready = false;
                        return map;
                    } else
                        throw new NoSuchElementException();
                }
            });
        }
    }

    public static int save(String code, String date, String bik, String key_r, String group, String fileName) throws Exception {
        return save(code, date, bik, key_r, group, new File(fileName));
    }

    //Получение статуса Формы на указанную дату отчета
    public static int getStatus(String code, String date, String bik) throws ParseException, SQLException {
        return new FormDataEngine(code, date, bik, null, null).getStatus();
    }

    /**
     * Matches on form code, report date and numeric bik and reads only the first row. With no row
     * it returns the id of FormStatus.NO.
     */
    private int getStatus() throws SQLException {
        try (ConnectionClosable connection = Config.getConnectionClosable()) {
            try (PreparedStatement stmtSelect = connection.prepareStatement("select FRMSTATUS from ELO_FRM_STATUS where FRMNAME=? and TDATE=? and BIK=?")) {
                stmtSelect.setString(1, code);
                stmtSelect.setDate(2, dateSQL);
                stmtSelect.setInt(3, bikInt);

                ResultSet resultSet = stmtSelect.executeQuery();
                if (resultSet.isBeforeFirst() && resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        }
        return FormStatus.NO.getId();
    }

    private int save(Iterator<Map<String, StoreDataModel.StoreCodeMap>> codeMapIterator) throws Exception {
        // Reads the batch setting, passing the default 500 and the bounds 100 and 100000.
        final long BATCH_SIZE = ApplicationProperties.get(BATCH_SIZE_VAR_NAME, BATCH_SIZE_DEFAULT, BATCH_SIZE_MIN, BATCH_SIZE_MAX);
        log.info("begin");
        OperationTime otSaveData = OperationTime.now();
        batchSize = BATCH_SIZE;
        try (ConnectionClosable connection = Config.getConnectionClosable()) {
            // Deletes, inserts and status changes form one transaction, committed or rolled back
            // at the end.
            connection.setAutoCommit(false);

            // appList is searched with binarySearch below, so membership checks are correct only
            // if it is sorted in natural String order.
            MenuEngine.CodeData codeData = MenuEngine.getApp(group, code, dateString);
            String[] appList = codeData.getApp();
            List<String> appLoaded = new ArrayList<>();

            if (log.isDebugEnabled())
                log.debug("delete: {}", String.join(",", appList));
            // The setting "no" deletes with one IN-list statement. Any other value, including
            // none, deletes one app at a time in a batch.
            if ("no".equals(ApplicationProperties.get(DELETE_TYPE_SIZE_VAR_NAME))) {
                // One placeholder per app; three apps give "?,?,?".
                String varsNCopies = String.join(",", Collections.nCopies(appList.length, "?"));

                try (PreparedStatement stmtDelete = connection.prepareStatement("delete from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE in (" + varsNCopies + ")" + (key_r != null ? " and KEY_R=?" : ""));
                    PreparedStatement stmtDeleteAttrib2 = connection.prepareStatement("delete from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=? and KEY_R " + (key_r != null ? "=?" : "in (" + varsNCopies + ")"));) {

                    stmtDelete.setInt(1, bikInt);
                    stmtDelete.setDate(2, dateSQL);
                    stmtDeleteAttrib2.setInt(1, bikInt);
                    stmtDeleteAttrib2.setDate(2, dateSQL);
                    stmtDeleteAttrib2.setString(3, ATTRIB2);
                    // For apps a and b without key_r, stmtDelete gets a at 3 and b at 4.
                    // stmtDeleteAttrib2, whose parameter 3 is ATTRIB2, gets a at 4 and b at 5,
                    // because index has already advanced when it is bound.
                    int index = 3;
                    for (String app: appList) {
                        stmtDelete.setString(index++, app);
                        if (key_r == null) stmtDeleteAttrib2.setString(index, app);
                    }
                    // index now points just past the IN list, where the KEY_R placeholder sits,
                    // and the ATTRIB2 delete narrows to KEY_R equal to the form code.
                    if (key_r != null) {
                        stmtDelete.setString(index, key_r);
                        stmtDeleteAttrib2.setString(4, code);
                    }
                    stmtDelete.execute();
                    stmtDeleteAttrib2.execute();
                }
                log.info("delete(in): время обработки='{}'", otSaveData);
            } else {
                try (PreparedStatement stmtDelete = connection.prepareStatement("delete from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=?" + (key_r != null ? " and KEY_R=?" : ""));
                     PreparedStatement stmtDeleteSpec = connection.prepareStatement("delete from LDV_FIN_DATAL where BIK=? and DATE_=? and KEY_R=? and CODE=?");) {

                    stmtDelete.setInt(1, bikInt);
                    stmtDelete.setDate(2, dateSQL);
                    // Parameter 4 exists only when key_r is set; parameter 3 is bound per app in
                    // the loop.
                    if (key_r != null) stmtDelete.setString(4, key_r);

                    stmtDeleteSpec.setInt(1, bikInt);
                    stmtDeleteSpec.setDate(2, dateSQL);
                    stmtDeleteSpec.setString(4, ATTRIB2);

                    for (String app : appList) {
                        stmtDelete.setString(3, app);
                        stmtDelete.addBatch();
                        // Without key_r, ATTRIB2 rows are removed under each app as KEY_R. With
                        // key_r, only the ATTRIB2 row keyed by the form code goes, matching the
                        // insert filter below.
                        if (key_r == null) {
                            stmtDeleteSpec.setString(3, app);
                            stmtDeleteSpec.addBatch();
                        }
                    }
                    if (key_r != null) {
                        stmtDeleteSpec.setString(3, code);
                        stmtDeleteSpec.addBatch();
                    }
                    stmtDelete.executeBatch();
                    stmtDeleteSpec.executeBatch();
                    log.info("delete(batch): время обработки='{}'", otSaveData);
                }
            }

            OperationTime otInsertData = OperationTime.now();
            try (
                PreparedStatement stmtInsert = connection.prepareStatement("insert into LDV_FIN_DATAL (BIK, DATE_, CODE, KEY_R, STRCODE, VAL) values (?, ?, ?, ?, ?, ?)");
                ThreadStats threadStats = log.isDebugEnabled() ?
                    ThreadStats.execute(() -> log.debug("Обработано {} элементов, скорость {} элем/сек", iCount, 1000L * iCount / otInsertData.get()), 10L * 1000L, false) : //Статистика в отдельном потоке
                    null
            ) {
                // Bik and date are the same for every row, so they are bound once and stay set
                // across addBatch.
                stmtInsert.setInt(1, bikInt);
                stmtInsert.setDate(2, dateSQL);

                // Reused VAL buffer, emptied after each added row.
                StringBuilder val = new StringBuilder(4096);
                while (codeMapIterator.hasNext()) {

                    codeMapIterator.next().forEach((app, keyrMap) -> {
                        boolean isAttrib2 = ATTRIB2.equals(app);

                        // Apps outside the menu's list are skipped, except ATTRIB2.
                        if (Arrays.binarySearch(appList, app) >= 0 || isAttrib2) {
                            setString(stmtInsert, 3, app);

                            keyrMap.forEach((keyr, strcodeMap) -> {
                                // Mirrors the deletes. With key_r set, an ordinary app keeps only
                                // that key and ATTRIB2 keeps only the form code; without key_r,
                                // ATTRIB2 keeps only keys that are listed apps. Each return skips
                                // just that key.
                                if (key_r != null) {
                                    if (isAttrib2) {
                                        if (!code.equals(keyr))
                                            return;
                                    } else if (!key_r.equals(keyr))
                                        return;
                                } else if (isAttrib2 && Arrays.binarySearch(appList, keyr) < 0)
                                    return;

                                setString(stmtInsert, 4, keyr);

                                strcodeMap.forEach((strcode, colMap) -> {
                                    // Checked per row, so an interrupted thread ends the load with
                                    // StopException before commit is reached.
                                    if (Thread.currentThread().isInterrupted()) { //Загрузка прервана
                                        throw new StopException("Загрузка данных прервана");
                                    }
                                    try {
                                        // Empty values are dropped: columns 1="5" and 2="" give
                                        // "~1=5~;". A row whose values are all empty is not
                                        // inserted, and the buffer is still empty for the next
                                        // row.
                                        colMap.forEach((key, value) -> {
                                            if (value.length() > 0)
                                                val.append('~').append(key).append('=').append(value).append("~;");
                                        });
                                        if (val.length() == 0)
                                            return;

                                        stmtInsert.setString(5, strcode);
                                        stmtInsert.setString(6, val.toString());
                                        stmtInsert.addBatch();
                                        // Holds one entry per row, so duplicates occur; it is only
                                        // searched by name when statuses are set.
                                        appLoaded.add(app);

                                        // The post-decrement tests the old value, so with
                                        // BATCH_SIZE 500 a batch is sent every 501 added rows.
                                        // Rows still pending after the loop are sent when
                                        // batchSize differs from BATCH_SIZE.
                                        if (batchSize-- == 0) {
                                            stmtInsert.executeBatch();
                                            batchSize = BATCH_SIZE;
                                        }

                                        iMaxLength = Math.max(iMaxLength, val.length());
                                        // Adds a fixed 19 per row on top of the field lengths.
                                        iLength += 19 + app.length() + keyr.length() + strcode.length() + val.length();
                                        iCount++;
                                        val.setLength(0);
                                    } catch (SQLException e) {
                                        throw new UnsupportedSQLException(e); //Проброс Runtime Exception
                                    }
                                });
                            });
                        }
                    });
                }
                //Окончательно
                if (batchSize != BATCH_SIZE)
                    stmtInsert.executeBatch();
            }

            log.info("insert: время обработки='{}'", otInsertData);

            // With nothing inserted, the deletes are rolled back too and the existing data stays.
            if (iCount > 0) {
                // Lets the group's own form row get a status if the group is among the menu's
                // forms.
                appLoaded.add(group);

                try (PreparedStatement stmtUpdate = connection.prepareStatement("update ELO_FRM_STATUS SET FRMSTATUS=?, MDATE=? where FRMNAME=? and TDATE=? and BIK=?");
                     PreparedStatement stmtInsert = connection.prepareStatement("insert into ELO_FRM_STATUS (FRMNAME, TDATE, FRMSTATUS, BIK, POSTSTATUS, MDATE) values (?, ?, ?, ?, ?, ?)")) {

                    Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

                    // Loaded forms get status 1; a new row also gets POSTSTATUS 0, and both
                    // statements carry the same modification time.
                    stmtUpdate.setInt(1, 1);
                    stmtUpdate.setTimestamp(2, timeStamp);
                    stmtUpdate.setDate(4, dateSQL);
                    stmtUpdate.setInt(5, bikInt);

                    stmtInsert.setDate(2, dateSQL);
                    stmtInsert.setInt(3, 1);
                    stmtInsert.setInt(4, bikInt);
                    stmtInsert.setInt(5, 0);
                    stmtInsert.setTimestamp(6, timeStamp);

                    final String[] formlist = codeData.getForm();
                    // Each menu form that received data is updated, and inserted only when the
                    // update touched no row; break stops at the first matching name.
                    for (String frm : formlist) {
                        for (String name : appLoaded)
                            if (frm.equals(name)) {
                                stmtUpdate.setString(3, frm);
                                stmtUpdate.executeUpdate();
                                if (stmtUpdate.getUpdateCount() == 0) {
                                    stmtInsert.setString(1, frm);
                                    stmtInsert.executeUpdate();
                                }
                                break;
                            }
                    }
                }
                // Receives the same underlying connection before the commit.
                FrmCtrlEngine.delete(group, dateString, bik, connection.getConnection());
                connection.commit();
            } else
                connection.rollback();

            otSaveData.finish();

            log.info("end: время обработки='{}'", otSaveData);
        } catch (UnsupportedSQLException e) {
            // Unwraps the SQLException tunnelled out of the lambdas, so callers see the original.
            throw e.e;
        } finally {
            // Logged on success and failure alike, with the counts reached so far.
            log.info("stat: batch={}; code={}; count={}; maxlength={}; length={}", BATCH_SIZE, code, iCount, iMaxLength, iLength);
        }
        return iCount;
    }

    /**
     * Lets the lambdas bind parameters by wrapping SQLException in the unchecked wrapper that save
     * unwraps.
     */
    private static void setString(PreparedStatement stmt, int parameterIndex, String x) {
        try {
            stmt.setString(parameterIndex, x);
        } catch (SQLException e) {
            throw new UnsupportedSQLException(e); //Проброс Runtime Exception
        }
    }
}
