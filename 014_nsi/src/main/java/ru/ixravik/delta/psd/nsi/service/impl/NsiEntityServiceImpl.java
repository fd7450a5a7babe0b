/*
 * Maintains NSI metadata in the NSI database. It creates a table description and its columns from
 * a column template, stamps load times, keeps one status record per NSI name, file and source, and
 * purges status records by status and age. The table row is written with SimpleJdbcInsert on the
 * NSI JdbcTemplate, and everything else goes through repositories. The write methods run in
 * transactions of the NSI transaction manager, so an unchecked failure partway through a multi-row
 * write undoes the rows written before it.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumn;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumnCreate;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiStream;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiColumnCreateRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiColumnRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiStreamRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiTableRepository;
import ru.ixravik.delta.psd.nsi.service.NsiEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiStreamLoadService;

@Service
public class NsiEntityServiceImpl implements NsiEntityService {
    private static final Logger log = LoggerFactory.getLogger(NsiEntityServiceImpl.class);

    private final DeltaNsiTableRepository nsiTableRepository;
    private final DeltaNsiColumnRepository nsiColumnRepository;
    private final DeltaNsiColumnCreateRepository nsiColumnCreateRepository;
    private final DeltaNsiStreamRepository nsiStreamRepository;
    private final JdbcTemplate nsiJdbcTemplate;

    public NsiEntityServiceImpl(DeltaNsiTableRepository nsiTableRepository, DeltaNsiColumnRepository nsiColumnRepository, DeltaNsiColumnCreateRepository nsiColumnCreateRepository, DeltaNsiStreamRepository nsiStreamRepository, @Qualifier("nsiJdbcTemplate") JdbcTemplate nsiJdbcTemplate) {
        this.nsiTableRepository = nsiTableRepository;
        this.nsiColumnRepository = nsiColumnRepository;
        this.nsiColumnCreateRepository = nsiColumnCreateRepository;
        this.nsiStreamRepository = nsiStreamRepository;
        this.nsiJdbcTemplate = nsiJdbcTemplate;
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public void createNsiTableDesc(NsiDbfFile nsiDbfFile) {
        // Nothing is written unless the descriptor is marked for creation. The template columns
        // are read first, so the table row and its columns come from one template lookup.
        if (!nsiDbfFile.isTocreate()) {
            return;
        }
        List<DeltaNsiColumnCreate> cols = nsiColumnCreateRepository.listByNsitmpl(nsiDbfFile.getNsiTmpl());
        //create delta_nsi_table row
        SimpleJdbcInsert simpleJdbcInsert = new SimpleJdbcInsert(nsiJdbcTemplate).withTableName("delta_nsi_table");
        // Only these four columns are inserted, and the NSI name doubles as the table name; any
        // other delta_nsi_table columns are left to the database.
        simpleJdbcInsert.usingColumns("nsiname", "title", "tabname", "loadtype");
        SqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("nsiname", nsiDbfFile.getNsiName())
                .addValue("title", nsiDbfFile.getNsiTitle())
                .addValue("tabname", nsiDbfFile.getNsiName())
                .addValue("loadtype", nsiDbfFile.getLoadtype());
        simpleJdbcInsert.execute(parameters);
        for (DeltaNsiColumnCreate item : cols) {
            // Each template column becomes a column of the new table under the NSI name; the
            // template's max length is passed for both length arguments of the constructor.
            DeltaNsiColumn nsiColumn = new DeltaNsiColumn(nsiDbfFile.getNsiName(), item.getColumnName(), item.getColumnPos(), item.getColumnType(), item.getColumnMaxlen(), item.getColumnMaxlen(), item.getColumnTitle());
            nsiColumnRepository.save(nsiColumn);
        }
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public void updateNsiTableLoad(DeltaNsiTable nsiTable) {
        // A null table is ignored; otherwise the given entity gets the current time as its load
        // timestamp and is saved.
        if (nsiTable == null)
            return;
        nsiTable.setLoadTs(new Date());
        nsiTableRepository.save(nsiTable);
    }

    @Override
    public List<NsiColumnInfo> listNsiColumnInfoByNsitmpl(String nsitmpl) {
        return nsiColumnCreateRepository.listByNsitmpl(nsitmpl).stream()
                .map(DeltaNsiColumnCreate::getColumnInfo).collect(Collectors.toList());
    }

    @Override
    public List<NsiColumnInfo> listNsiColumnInfoByTable(String table) {
        return nsiColumnRepository.findByTableName(table).stream().map(DeltaNsiColumn::getColumnInfo).collect(Collectors.toList());
    }

    @Override
    public List<String> listOrderedColumnNameByTable(String table) {
        return nsiColumnRepository.getOrderedColumnNameByTableName(table);
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public DeltaNsiStream addOrUpdateStream(NsiDbfFile nsiDbfFile, NsiStreamLoadService.StreamStatus streamStatus, String statusInfo) {
        //длинное имя источника обрезается до 30 символов
        String source = cutFilename(nsiDbfFile.getSource());
        log.trace("addOrUpdateStream: {}/{}/{}", nsiDbfFile.getNsiName(), nsiDbfFile.getDbfName(), nsiDbfFile.getSource());
        // Truncation only logs a warning; the truncated value is what gets looked up and stored.
        if (!source.equals(nsiDbfFile.getSource())) {
            log.warn("addOrUpdateStream source cut: {}", source);
        }
        Optional<DeltaNsiStream> nsiStream = nsiStreamRepository.findByNsiNameAndFileNameAndSrcName(nsiDbfFile.getNsiName(), nsiDbfFile.getDbfName(), source);
        //если не найдено - создаем новую запись
        DeltaNsiStream res = nsiStream.orElse(null);
        // A found record whose stored file or source name differs by String.equals from the
        // requested values is deleted and replaced by a new record instead of being updated.
        if (res != null && (!res.getFileName().equals(nsiDbfFile.getDbfName()) || !res.getSrcName().equals(source))) {
            nsiStreamRepository.delete(res);
            res = null;
        }
        if (res == null) {
            res = new DeltaNsiStream(nsiDbfFile.getNsiName(), nsiDbfFile.getDbfName(), source);
        }
        // New or reused, the record gets the source's length and date, the status code, and a
        // description built from statusInfo, timestamped now. save returns the persisted entity.
        res.setSrcLen(nsiDbfFile.getSourceLen());
        res.setSrcDate(nsiDbfFile.getSourceDate());
        res.setStatus(streamStatus.getStatus());
        res.setStsDate(new Date());
        res.setStsDesc(streamStatus.getStsDesc(statusInfo));
        return nsiStreamRepository.save(res);
    }

    private String cutFilename(String source) {
        // Keeps the last 27 characters behind a "..." prefix, giving exactly 30; e.g. a
        // 45-character source becomes "..." plus its characters 19 to 45. Sources of 30 or fewer
        // characters are returned unchanged.
        if (source.length() > 30) {
            return "..." + source.substring(source.length() - 27);
        }
        return source;
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public int deleteNewStatusStream() {
        // Removes every record in NEW status regardless of age and returns how many were found.
        List<DeltaNsiStream> newStreamList = nsiStreamRepository.findByStatus(NsiStreamLoadService.StreamStatus.NEW.getStatus());
        int res = newStreamList.size();
        nsiStreamRepository.deleteAll(newStreamList);
        return res;
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public int deleteStatusDateStream(NsiStreamLoadService.StreamStatus status, int days)   {
        // The cutoff is now minus the given days in milliseconds, computed in long: 7 days is
        // 604,800,000 ms, while int arithmetic would already overflow at 25 days (2,160,000,000).
        // Records of the given status dated before the cutoff are deleted and counted.
        List<DeltaNsiStream> streamList = nsiStreamRepository.findByStatusAndStsDateBefore(status.getStatus(), new Date(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L));
        int res = streamList.size();
        nsiStreamRepository.deleteAll(streamList);
        return res;
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public int deleteStatusesDateStream(List<NsiStreamLoadService.StreamStatus> statuses, int days)  {
        // Same age cutoff as deleteStatusDateStream, applied to any of the given statuses after
        // mapping each to its status code.
        List<DeltaNsiStream> streamList = nsiStreamRepository.findByStatusInAndStsDateBefore(statuses.stream().map(NsiStreamLoadService.StreamStatus::getStatus).collect(Collectors.toList()), new Date(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L));
        int res = streamList.size();
        nsiStreamRepository.deleteAll(streamList);
        return res;
    }
}
