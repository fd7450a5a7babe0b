/*
 * Loads one DBF or XML reference-data file into its table inside a separate transaction. For two
 * named XML datasets, it then copies the freshly loaded day's rows forward onto later calendar
 * dates. loadDatafileOptionDelete checks the file, builds a fresh DataLoad bound to the NSI
 * JdbcTemplate and database type, and dispatches on the file type and table flags; it may then
 * recalculate column lengths. The copy step takes the loaded date from that same loader, reads the
 * following dates from hd_list and rewrites the curd or metd rows for each of them. The remaining
 * public methods pass column metadata through from NsiEntityService.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.nsi.exception.LoadErrorException;
import ru.ixravik.delta.psd.nsi.exception.LoadWarningException;
import ru.ixravik.delta.psd.nsi.service.NsiDataLoadService;
import ru.ixravik.delta.psd.nsi.service.NsiEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiService;
import ru.ixravik.delta.psd.nsi.util.DataLoad;

@Service
public class NsiDataLoadServiceImpl implements NsiDataLoadService {
    private static final Logger log = LoggerFactory.getLogger(NsiDataLoadServiceImpl.class);

    private final ConfigService configService;
    private final NsiEntityService nsiEntityService;
    private final NsiService nsiService;
    /**
     * The same template is handed to every DataLoad and used by the copy queries, so file loading
     * and copying both work on the NSI database.
     */
    private final JdbcTemplate jdbcTemplate;

    public NsiDataLoadServiceImpl(ConfigService configService, NsiEntityService nsiEntityService, NsiService nsiService, @Qualifier("nsiJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.configService = configService;
        this.nsiEntityService = nsiEntityService;
        this.nsiService = nsiService;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Загрузка DBF- или XML-файла в таблицу НСИ с удалением записей по списку PK таблицы.
     * Возвращает число загруженных записей плюс число записей, скопированных дополнительной обработкой.
     */
    @Override
    @Transactional(transactionManager = "nsiTransactionManager", rollbackFor = {LoadErrorException.class, LoadWarningException.class}, propagation = Propagation.REQUIRES_NEW)
    public int loadDatafileOptionDelete(String path, NsiDbfFile nsiDbfFile, DeltaNsiTable nsiTable, String tmplName, Set<String> cols, boolean append) throws LoadErrorException, LoadWarningException {
        // REQUIRES_NEW runs the load in its own transaction, independent of any caller
        // transaction. rollbackFor makes the two checked exceptions roll it back too, since by
        // default Spring rolls back only on unchecked ones. So a warning such as an empty append,
        // or the configured test failure, discards the rows already written.
        log.debug("loadDatafileOptionDelete, load file path '{}' name '{}' table '{}' field '{}'", path, nsiDbfFile.getDbfName(), nsiTable.getTabName(), nsiTable.getPkList());

        // The file is resolved as path plus the descriptor's DBF name for both DBF and XML types;
        // the two checks turn a missing or unreadable file into LoadErrorException before any
        // database work.
        File file = new File(path, nsiDbfFile.getDbfName());
        if (!file.isFile()) {
            throw new LoadErrorException(String.format("Файл '%s' не существует!", file.getName()));
        }
        if (!file.canRead()) {
            throw new LoadErrorException(String.format("Файл '%s' не может быть прочитан!", file.getName()));
        }
        int rows = 0;
        int addedRows = 0;

        // A new loader per call keeps its per-load state, such as the date it read, out of other
        // loads.
        DataLoad dataLoad = getDataLoader();

        String flags = nsiTable.getFlags();
        // Dispatch is on the descriptor's type string; any value other than DBF or XML ends in
        // LoadErrorException, and a null type would throw NullPointerException from the String
        // switch.
        switch (nsiDbfFile.getNsiType()) {
            case "DBF":

                rows = dataLoad.loadTableOptionDelete(file, nsiTable.getTabName(), tmplName, cols, append, nsiTable.getPkList());
                // A negative count from the loader is treated as a read or structure error. Zero
                // rows fails only when appending; with append false an empty result passes through
                // and just skips the column-length update below.
                if (rows < 0) {
                    throw new LoadErrorException(String.format("Ошибка чтения или некорректная структура DBF-файла '%s'", file.getName()));
                }
                if (rows == 0 && append) {
                    throw new LoadWarningException(String.format("Данные для добавления в DBF-файле '%s' отсутствуют!", file.getName()));
                }
                // When FileUtil returns a non-null date for the DBF file, it replaces the
                // descriptor's date; this in-memory change is not undone if the transaction later
                // rolls back.
                Date nsiDate = FileUtil.getDbfDate(file);
                if (nsiDate != null) {
                    nsiDbfFile.setNsiDate(nsiDate);
                }
                break;
            case "XML":
                // The table's column count is passed to the XML loaders along with the requested
                // column set.
                long colsNum = nsiService.getNsiColumnsNum(nsiTable.getTabName());
                // Flag D selects the direct XML loader and its absence the regular one; both
                // receive the same arguments.
                if (flags != null && flags.contains("D")) {
                    rows = dataLoad.loadDirectXmlTableOptionDelete(file, nsiTable.getXmlName(), nsiTable.getTabName(), colsNum, cols, append, nsiTable.getPkList());
                } else {
                    rows = dataLoad.loadXmlTableOptionDelete(file, nsiTable.getXmlName(), nsiTable.getTabName(), colsNum, cols, append, nsiTable.getPkList());
                }
                if (rows < 0) {
                    throw new LoadErrorException(String.format("Ошибка чтения, несоответствие данных или некорректная структура XML-файла '%s'", file.getName()));
                }
                if (rows == 0 && append) {
                    throw new LoadWarningException(String.format("Данные для добавления в XML-файле '%s' отсутствуют!", file.getName()));
                }
                //флаг E - дополнительная обработка: копирование данных текущей даты на последующие даты из hd_list
                if (flags != null && flags.contains("E")) {
                    // Only CURCOURS and METCOURS have an extra step; flag E on any other NSI name
                    // fails the whole load. Their copied counts are added to the returned total.
                    switch (nsiTable.getNsiName()) {
                        case "CURCOURS":
                            // getCurDate() must be read from the same loader instance that loaded
                            // the file. Copy failures are logged inside and rethrown, which rolls
                            // back the load.
                            addedRows = doExtraCurcours(dataLoad.getCurDate());
                            break;
                        case "METCOURS":
                            addedRows = doExtraMetcours(dataLoad.getCurDate());
                            break;
                        default:
                            throw new LoadErrorException(String.format("Неизвестная НСИ '%s' для дополнительной обработки", nsiTable.getNsiName()));
                    }
                }
                break;
            default:
                throw new LoadErrorException(String.format("Неизвестный формат файла '%s'", nsiDbfFile.getNsiType()));
        }
        // Column lengths are recalculated only when the file itself produced rows; copied rows are
        // not counted here, so an accepted empty load leaves lengths unchanged.
        if (rows != 0) {
            nsiService.updateColumnLen(nsiTable);
        }
        //тестовая ошибка для НСИ, заданной в настройке nsiname.fail
        String nsiNameFail = configService.getAppDeltaKoConfigValue("nsiname.fail");
        // The check runs after all writes, so a matching name drives the full rollback path with
        // data already loaded.
        if (nsiNameFail != null && nsiNameFail.equals(nsiDbfFile.getNsiName())) {
            throw new LoadErrorException(String.format("Тестовая ошибка загрузки НСИ '%s'", nsiDbfFile.getNsiName()));
        }
        // Example: 40 rows loaded and then copied onto 3 later dates returns 40 + 120 = 160.
        return rows + addedRows;
    }

    @Override
    public List<NsiColumnInfo> getNsiColumn(String tablename) {
        return nsiEntityService.listNsiColumnInfoByTable(tablename);
    }

    @Override
    public String getOrderedNsiColumnNameCsv(String tablename) {
        return String.join(",", nsiEntityService.listOrderedColumnNameByTable(tablename));
    }

    @Override
    public Set<String> getNsiColumnSet(String tablename) {
        // Duplicate column names collapse into one entry and the set has no defined order, unlike
        // the comma-joined variant above.
        return nsiEntityService.listNsiColumnInfoByTable(tablename).stream().map(NsiColumnInfo::getColumnName).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getVirtualCols() {
        // A throwaway loader is built only to read its virtual column set.
        return getDataLoader().getVirtualCols();
    }

    private DataLoad getDataLoader() {
        DataLoad dataLoader = new DataLoad();
        dataLoader.setJdbcTemplate(jdbcTemplate);
        // The database type is read from configuration for the NSI destination each time a loader
        // is built.
        dataLoader.setDbType(configService.getDbType(DbDest.NSI));
        return dataLoader;
    }

    /**
     * Returns 0 when there are no later dates; an error while copying is logged and rethrown.
     */
    private int doExtraCurcours(Date curDate) {
        log.trace("doExtraCurcours Cur Date: {}", DateUtil.fromDate(curDate));
        int extraRows = 0;
        try {
            List<Date> hDates = getListHDate(curDate);
            if (hDates != null && !hDates.isEmpty()) {
                extraRows = copyCurcours(curDate, hDates);
            }
        } catch (Throwable t) {
            log.error("doExtraCurcours error: {}", t.getMessage());
            throw t;
        }
        return extraRows;
    }

    /**
     * Same flow as doExtraCurcours for metd: returns 0 when there are no later dates, and logs and
     * rethrows any error.
     */
    private int doExtraMetcours(Date curDate) {
        log.trace("doExtraMetcours Cur Date: {}", DateUtil.fromDate(curDate));
        int extraRows = 0;
        try {
            List<Date> hDates = getListHDate(curDate);
            if (hDates != null && !hDates.isEmpty()) {
                extraRows = copyMetcours(curDate, hDates);
            }
        } catch (Throwable t) {
            log.error("doExtraMetcours error: {}", t.getMessage());
            throw t;
        }
        return extraRows;
    }

    //даты из hd_list после curDate вплоть до первой даты с типом 'W' включительно
    private List<Date> getListHDate(Date curDate) {
        // Rows start at curDate itself and are sorted by date, which lets the loop skip the
        // current day and stop at the first later row of type 'W'.
        final String sql = "select day_type,day_dat from hd_list where iso_lat2='RU' and day_dat>=? order by day_dat";
        return jdbcTemplate.query(sql, new Object[]{curDate}, new int[]{Types.DATE}, new ResultSetExtractor<List<Date>>() {
            @Override
            public List<Date> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<Date> hDates = new ArrayList<>();
                // Example: curDate (not 'W'), d1 (not 'W'), d2 (not 'W'), d3 ('W'), d4 gives [d1,
                // d2, d3]. If curDate's own row has type 'W', the loop stops at once and the list
                // is empty. If no later 'W' row exists, every later date is collected.
                while (rs.next()) {
                    String dayType = rs.getString(1);
                    Date dayDate = rs.getDate(2);
                    if (dayDate.equals(curDate)) {
                        if (!"W".equals(dayType)) {
                            continue;
                        }
                    } else {
                        hDates.add(dayDate);
                        if (!"W".equals(dayType)) {
                            continue;
                        }
                    }
                    break;
                }
                rs.close();
                log.trace("getListHDate ({}): {}", hDates.size(), hDates.stream().map(DateUtil::fromDate).collect(Collectors.joining(", ")));
                return hDates;
            }
        });
    }

    /**
     * Копирует записи curd за curDate на каждую из extraDates.
     * Возвращает число скопированных записей.
     */
    private int copyCurcours(Date curDate, List<Date> extraDates) {
        final String del = "delete from curd where dat=?";
        final String sel = "select iso_dig,iso_lat3,dat,scale,curse,name_rush,pr_ecu from curd where dat=?";
        final String ins = "insert into curd(iso_dig,iso_lat3,dat,scale,curse,name_rush,pr_ecu) values(?,?,?,?,?,?,?)";
        // This is the 1-based position of dat in the select list (iso_dig, iso_lat3, dat), used to
        // overwrite the date inside each row array.
        final int DAT_POS = 3;
        AtomicInteger copiedRows = new AtomicInteger();
        assert (extraDates != null);
        // Each row is read generically into an Object array in select order, so the arrays can be
        // bound positionally to the insert statement with the same column order.
        List<Object[]> data = jdbcTemplate.query(sel, new RowMapper<Object[]>() {
            @Override
            public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
                int cols = rs.getMetaData().getColumnCount();
                Object row[] = new Object[cols];
                for (int i = 1; i <= cols; i++) {
                    row[i - 1] = rs.getObject(i);
                }
                return row;
            }
        }, curDate);
        int rows = data.size();
        // The same row arrays are reused for every target date: the date slot is overwritten,
        // existing rows for that date are deleted, then all rows are batch-inserted. Deleting
        // first makes a repeated copy replace rows rather than duplicate them. The AtomicInteger
        // lets the lambda accumulate the count. The total is rows times dates, e.g. 150 rows onto
        // 3 dates gives 450. With no rows for curDate, each target date is still cleared and 0 is
        // counted.
        extraDates.forEach(d -> {
            data.forEach(r -> r[DAT_POS - 1] = d);
            jdbcTemplate.update(del, d);
            jdbcTemplate.batchUpdate(ins, data);
            log.info("copy CURCOURS from {} to {}", DateUtil.fromDate(curDate), DateUtil.fromDate(d));
            copiedRows.addAndGet(rows);
        });
        return copiedRows.get();
    }

    /**
     * Same copy as copyCurcours for metd, whose date is the second selected column (kod, dat,
     * ...), so DAT_POS is 2.
     */
    private int copyMetcours(Date curDate, List<Date> extraDates) {
        final String del = "delete from metd where dat=?";
        final String sel = "select kod,dat,quote_buy,quote_sell,name_rus from metd where dat=?";
        final String ins = "insert into metd(kod,dat,quote_buy,quote_sell,name_rus) values(?,?,?,?,?)";
        final int DAT_POS = 2;
        AtomicInteger copied_rows = new AtomicInteger();
        assert (extraDates != null);
        List<Object[]> data = jdbcTemplate.query(sel, new RowMapper<Object[]>() {
            @Override
            public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
                int cols = rs.getMetaData().getColumnCount();
                Object row[] = new Object[cols];
                for (int i = 1; i <= cols; i++) {
                    row[i - 1] = rs.getObject(i);
                }
                return row;
            }
        }, curDate);
        int rows = data.size();
        // For each target date, the shared arrays are re-dated in place, the old rows are deleted
        // and the batch is inserted; the count is rows times the number of dates.
        extraDates.forEach(d -> {
            data.forEach(r -> r[DAT_POS - 1] = d);
            jdbcTemplate.update(del, d);
            jdbcTemplate.batchUpdate(ins, data);
            log.info("copy METCOURS from {} to {}", DateUtil.fromDate(curDate), DateUtil.fromDate(d));
            copied_rows.addAndGet(rows);
        });
        return copied_rows.get();
    }

}
