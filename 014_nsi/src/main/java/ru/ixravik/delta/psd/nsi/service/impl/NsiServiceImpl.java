/*
 * Serves the NSI reference-table catalogue and its load pipeline: it answers lookups on table and
 * column metadata, reads table data, and classifies incoming DBF/XML files (plain or inside
 * ARJ/ZIP archives) into NsiDbfFile descriptors that say whether and how each can be loaded.
 * getListNsiToLoad drives getDatafileDesc for each selected file, and
 * createVirtNsiDesc/createVirtNsiTable then register and create tables for files matched only by a
 * create template. Data queries go to either the NSI or the PSD database, chosen by the table's
 * "P" flag. Per-table ignored columns are parsed once at startup and shared by getNsiData and
 * getTableIgnoredCols.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.AnyObjectMapper;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.common.utulity.DbUtil;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.psd.nsi.dto.NsiArchInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiTableInfo;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumn;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiStream;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTableCreate;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiColumnRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiStreamRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiTableCreateRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiTableRepository;
import ru.ixravik.delta.psd.nsi.service.NsiEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiFileService;
import ru.ixravik.delta.psd.nsi.service.NsiService;
import ru.ixravik.delta.psd.nsi.service.NsiStreamLoadService;
import ru.ixravik.delta.psd.nsi.util.XmlUtility;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@Service
public class NsiServiceImpl implements NsiService {

    private static final Logger log = LoggerFactory.getLogger(NsiServiceImpl.class);
    private final DeltaNsiTableRepository nsiTableRepository;
    private final DeltaNsiColumnRepository nsiColumnRepository;
    private final DeltaNsiTableCreateRepository nsiTableCreateRepository;
    private final DeltaNsiStreamRepository nsiStreamRepository;
    /**
     * Two JdbcTemplates for two databases: nsiJdbcTemplate also holds the DELTA_NSI_COLUMN
     * metadata, psdJdbcTemplate is used only for tables flagged "P".
     */
    private final JdbcTemplate nsiJdbcTemplate;
    private final JdbcTemplate psdJdbcTemplate;
    private final ConfigService configService;
    private final NsiFileService nsiFileService;
    private final NsiEntityService nsiEntityService;

    /**
     * Raw "TABLE.COLUMN,TABLE.COLUMN" list; the "none" default yields no entries because it has no
     * dot, and the "" initializer is replaced by injection.
     */
    @Value("${app.deltako.nsi.load.ignoredcols:none}")
    String nsiSkipCols = "";

    /**
     * Upper-cased table name to upper-cased column names to leave out of SELECTs; filled in
     * colsSetup.
     */
    private Map<String, Set<String>> ignoredCols = new HashMap<>();


    public NsiServiceImpl(
            DeltaNsiTableRepository nsiTableRepository,
            DeltaNsiColumnRepository nsiColumnRepository,
            DeltaNsiTableCreateRepository nsiTableCreateRepository,
            DeltaNsiStreamRepository nsiStreamRepository,
            @Qualifier("nsiJdbcTemplate") JdbcTemplate nsiJdbcTemplate,
            @Qualifier("psdJdbcTemplate") JdbcTemplate psdJdbcTemplate,
            ConfigService configService,
            NsiFileService nsiFileService,
            NsiEntityService nsiEntityService) {
        this.nsiTableRepository = nsiTableRepository;
        this.nsiColumnRepository = nsiColumnRepository;
        this.nsiTableCreateRepository = nsiTableCreateRepository;
        this.nsiStreamRepository = nsiStreamRepository;
        this.nsiJdbcTemplate = nsiJdbcTemplate;
        this.psdJdbcTemplate = psdJdbcTemplate;
        this.configService = configService;
        this.nsiFileService = nsiFileService;
        this.nsiEntityService = nsiEntityService;
    }

    /**
     * Runs after field injection, so nsiSkipCols already holds the property value when it is
     * parsed.
     */
    @PostConstruct
    private void colsSetup() {
        ignoredCols = getIgnoredCols(nsiSkipCols);
        log.debug("NsiService ignoredCols: " + ignoredCols.toString());
    }


    @Override
    public List<NsiTableInfo> getNsiTableInfo() {
        return nsiTableRepository.findAll().stream().map(NsiTableInfo::new).collect(Collectors.toList());
    }

    @Override
    public List<NsiTableInfo> getNsiTableInfo(List<String> nsiNames) {
        log.info("NsiTableInfo {}", nsiNames);
        List<NsiTableInfo> nsiTableInfoList = nsiTableRepository.findByNsiNames(nsiNames).stream().map(NsiTableInfo::new).collect(Collectors.toList());
        Set<String> nsiTables = nsiTableInfoList.stream().map(NsiTableInfo::getNsiName).collect(Collectors.toSet());
        for (String nsiName : nsiNames) {
            if (nsiTables.contains(nsiName)) {
                continue;
            }
            // Placeholder entries are flagged "X"; the title comes from the first create template
            // matching the name, e.g. "Title (NAME)", and stays null when no template matches.
            String title = null;
            List<DeltaNsiTableCreate> nsiTableCreateList =  nsiTableCreateRepository.listLikeTmplByNsiname(nsiName);
            if (!nsiTableCreateList.isEmpty()) {
                title = nsiTableCreateList.get(0).getTitle() + " (" + nsiName + ")";
            }
            nsiTableInfoList.add(new NsiTableInfo(nsiName, title, "X"));
        }
        return nsiTableInfoList;
    }

    @Override
    public List<DeltaNsiTable> getNsiTables() {
        return Lists.newArrayList(nsiTableRepository.findAll());
    }

    @Override
    public List<DeltaNsiTable> getNsiTables(List<String> nsiNames) {
        return Lists.newArrayList(nsiTableRepository.findByNsiNames(nsiNames));
    }

    @Override
    public Long getNsiTableCount() {
        return nsiTableRepository.count();
    }

    @Override
    public DeltaNsiTable getNsiTable(String nsiname) {
        // Names are upper-cased before lookup, so "abc" and "ABC" find the same row.
        return nsiTableRepository.findByNsiName(nsiname.toUpperCase());
    }

    @Override
    public DeltaNsiTable getNsiTableByTable(String tabname) {
        return nsiTableRepository.findByTabName(tabname.toUpperCase());
    }

    /**
     * Null yields 0 without a query; unlike getNsiColumns, the name is passed on unchanged in
     * case.
     */
    @Override
    public long getNsiColumnsNum(String tablename) {
        if (tablename == null) {
            return 0;
        }
        return nsiColumnRepository.countByTableName(tablename);
    }

    @Override
    public List<DeltaNsiColumn> getNsiColumns(String tablename) {
        List<DeltaNsiColumn> nsiColumns;
        // A null table name returns every column of every table.
        if (tablename != null) {
            nsiColumns = nsiColumnRepository.findByTableName(tablename.toUpperCase());
        } else {
            nsiColumns = Lists.newArrayList(nsiColumnRepository.findAll());
        }

        return nsiColumns;
    }

    @Override
    public List<Map<String, Object>> getNsiData(DeltaNsiTable nsitable) {
        List<String> cols = nsiEntityService.listNsiColumnInfoByTable(nsitable.getTabName())
                                            .stream()
                                            .map(NsiColumnInfo::getColumnName)
                                            .collect(Collectors.toList());
        cols.removeAll(getTableIgnoredCols(nsitable.getTabName()));
        String colsList = String.join(",", cols);
        String sql = "SELECT " + (colsList.isEmpty() ? "*" : colsList) + " FROM " + nsitable.getTabName();
        log.debug("getNsiData select: " + sql);

        // The template follows the table's "P" flag, so PSD-resident tables are read from the PSD
        // database.
        return getJdbcTemplate(nsitable).query(sql, new AnyObjectMapper());
    }

    @Override
    public NsiDbfFile getDatafileDesc(NsiDataFile nsiDataFile, NsiDataFile sourceDataFile) {

        String filename = nsiDataFile.getDataFilename();
        // %tF renders the date as yyyy-mm-dd, so a 1024-byte source "NSI.ZIP" gives
        // "NSI.ZIP/1024/yyyy-mm-dd" and a member "A.DBF" gets id "A.DBFNSI.ZIP/1024/yyyy-mm-dd".
        String sourceId = String.format("%s/%d/%tF", sourceDataFile.getDataFilename(), sourceDataFile.getFileLen(), sourceDataFile.getFileDate());
        String id = filename + sourceId;
        String nsiType = nsiDataFile.getFileType();
        String sourceType = sourceDataFile.getFileType();
        // Only archive sources need an unpacked temporary copy to read an XML root element; DBF
        // names come from the file name alone.
        boolean fromArch = sourceType.equals("ARJ") || sourceType.equals("ZIP");
        String nsiName = "";
        NsiDbfFile nsiDbfFile = new NsiDbfFile();
        nsiDbfFile.setNsiType(nsiType);
        nsiDbfFile.setDbfName(filename);
        nsiDbfFile.setDbfLen(nsiDataFile.getFileLen());
        nsiDbfFile.setDbfDate(nsiDataFile.getFileDate());
        nsiDbfFile.setNsiDate(nsiDataFile.getFileDate());
        nsiDbfFile.setSourceLen(sourceDataFile.getFileLen());
        nsiDbfFile.setSourceDate(sourceDataFile.getFileDate());
        nsiDbfFile.setSource(sourceDataFile.getDataFilename());
        nsiDbfFile.setSourceId(sourceId);
        nsiDbfFile.setSourceType(sourceDataFile.getFileType());
        nsiDbfFile.setId(id);

        switch (nsiType) {
            case "DBF":
                // DBF files are identified purely by a name FileUtil derives from the file name.
                nsiName = FileUtil.getFileBaseNameUpper(filename);
                break;
            case "XML":
                File file;
                // Archived XML is extracted to a temporary file; a plain XML file is opened in its
                // own directory.
                if (fromArch) {
                    file = nsiFileService.unpackFile(sourceDataFile, filename);
                } else {
                    file = Paths.get(nsiDataFile.getPathName(), filename).toFile();
                }
                // Without a file nsiName stays empty, so the lookups below are skipped and the
                // descriptor is left unmatched.
                if (file == null) {
                    break;
                }
                try (InputStream inputStream = new FileInputStream(file)) {
                    // For XML the identifying name is the document's root element, later matched
                    // against the catalogue's XML names.
                    nsiName = XmlUtility.getRootElementName(inputStream);
                } catch (FileNotFoundException e) {
                    log.error("File not found '{}'", file.getAbsolutePath(), e);
                } catch (IOException e) {
                    log.error("File error '{}'", file.getAbsolutePath(), e);
                } finally {
                    // Extracted files are deleted along with their parent directory once read,
                    // whether or not reading succeeded; files on disk are left in place.
                    if (fromArch) {
                        if (file.delete()) {
                            if (!file.toPath().getParent().toFile().delete()) {
                                log.warn("getDatafileDesc dir can't delete '{}'", file.toPath().getParent().toFile().getAbsolutePath());
                            }
                        } else {
                            log.warn("getDatafileDesc file can't delete '{}'", file.getAbsolutePath());
                        }
                    }
                }
                break;
            default:
                log.warn("getDatafileDesc file has illegal extension '{}'", nsiType);
                // Any other type is marked unloadable with a user-facing reason; no lookup follows
                // because nsiName stays empty.
                nsiDbfFile.setCanload(false);
                nsiDbfFile.setReason(String.format("Недопустимое расширение файла '%s' с НСИ: '%s'", filename, FileUtil.getFileExt(filename)));
        }

        if (nsiName != null && !nsiName.isEmpty()) {
            switch (nsiType) {
                case "DBF":
                    nsiDbfFile.setNsiName(nsiName);
                    // DBF matching tries an exact NSI name first, then the first template-like
                    // match, and finally a create template.
                    DeltaNsiTable item = nsiTableRepository.findByNsiName(nsiName);
                    if (item == null) {
                        List<DeltaNsiTable> nsiTables = nsiTableRepository.listLikeTmplByNsiname(nsiName);
                        if (!nsiTables.isEmpty()) {
                            item = nsiTables.get(0);
                        }
                    }
                    if (item != null) {
                        nsiDbfFile.setNsiName(item.getNsiName());
                        nsiDbfFile.setNsiTitle(item.getTitle());
                        nsiDbfFile.setLoadtype(item.getLoadType());
                        // A table carrying the "L" flag is recognised but not loadable; null flags
                        // count as loadable.
                        nsiDbfFile.setCanload(item.getFlags() == null || !item.getFlags().contains("L"));
                    } else {
                        List<DeltaNsiTableCreate> nsiTableCreateList = nsiTableCreateRepository.listLikeTmplByNsiname(nsiName);
                        if (!nsiTableCreateList.isEmpty()) {
                            nsiDbfFile.setNsiTitle(nsiTableCreateList.get(0).getTitle());
                            // A file known only through a create template is marked for creation;
                            // createVirtNsiDesc acts on tocreate, nsiTmpl and tmplName later.
                            nsiDbfFile.setLoadtype("CREATE");
                            nsiDbfFile.setTocreate(true);
                            nsiDbfFile.setNsiTmpl(nsiTableCreateList.get(0).getNsiTmpl());
                            nsiDbfFile.setTmplName(nsiTableCreateList.get(0).getTmplName());
                            nsiDbfFile.setCanload(true);
                        }
                    }
                    break;
                case "XML":
                    // XML files match only by their root element name and are always loadable when
                    // found; an unknown root leaves nsiName unset.
                    DeltaNsiTable table = nsiTableRepository.findByXmlName(nsiName);
                    if (table != null) {
                        nsiDbfFile.setNsiName(table.getNsiName());
                        nsiDbfFile.setNsiTitle(table.getTitle());
                        nsiDbfFile.setLoadtype(table.getLoadType());
                        nsiDbfFile.setCanload(true);
                    }
                    break;
            }
        }

        // The 30-character limit is checked last and only on otherwise loadable files, so it
        // replaces any earlier reason; a 31-character name is rejected even if the table matched.
        if (nsiDbfFile.isCanload() && filename.length() > 30) {
            log.warn("getDatafileDesc filename '{}' too long '{}'", filename, filename.length());
            nsiDbfFile.setCanload(false);
            nsiDbfFile.setReason(String.format("Имя файла с НСИ '%s' слишком длинное (больше 30 символов). Загрузка невозможна", filename));
        }

        log.debug("getDatafileDesc return {}", nsiDbfFile);
        return nsiDbfFile;
    }

    @Override
    public List<NsiDbfFile> getListNsiToLoad(List<NsiDataFile> nsiDataFileList, boolean allNsi) {
        List<NsiDbfFile> result = new ArrayList<>();
        // With allNsi every file is processed regardless of its selected mark.
        for (NsiDataFile nsiDataFile : nsiDataFileList.stream().filter(nsiDataFile1 -> nsiDataFile1.isSelected() || allNsi).collect(Collectors.toList())) {
            log.info("Selected file to load {}/{}", nsiDataFile.getPathName(), nsiDataFile.getDataFilename());
            switch (nsiDataFile.getFileType()) {
                case "DBF":
                case "XML":
                    // A plain file is its own source, so its source fields and id repeat its own
                    // name, length and date.
                    NsiDbfFile nsiDbfFile = getDatafileDesc(nsiDataFile, nsiDataFile);
                    // Plain files are kept when matched or, with allNsi, even unmatched, so the
                    // caller can show why they cannot load.
                    if (nsiDbfFile.getNsiName() != null || allNsi) {
                        result.add(nsiDbfFile);
                    }
                    break;
                case "ARJ":
                case "ZIP":
                    NsiArchInfo nsiArchInfo = nsiFileService.getDataFileList(nsiDataFile);
                    for (NsiDataFile dataFile : nsiArchInfo.getDataFiles()) {
                        NsiDbfFile datafileDesc = getDatafileDesc(dataFile, nsiDataFile);
                        // Archive members use a different rule: without allNsi they are kept when
                        // matched, with allNsi only when loadable, so unmatched members of an
                        // archive are dropped.
                        if ((datafileDesc.getNsiName() != null && !allNsi) || (allNsi && datafileDesc.isCanload())) {
                            result.add(datafileDesc);
                        }
                    }
                    break;
                default:
                    // Unknown container types are logged and skipped; they add nothing to the
                    // result.
                    log.error("Request file to load, unknown type '{}'", nsiDataFile.getFileType());
            }
        }
        return result;
    }

    @Override
    public int getNsiRows(DeltaNsiTable nsiTable) {
        log.trace("getNsiRows nsi '{}'", nsiTable.getNsiName());
        JdbcTemplate jdbcTemplate = getJdbcTemplate(nsiTable);
        return DbUtil.getTableCount(jdbcTemplate, nsiTable.getTabName());
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager")
    public boolean createVirtNsiDesc(NsiDbfFile nsiDbfFile) {
        if (nsiDbfFile == null) {
            return false;
        }
        if (!nsiDbfFile.isTocreate()) {
            return true;
        }
        if (getNsiTable(nsiDbfFile.getNsiName()) != null) {
            return true;
        }
        log.info("createVirtNsiDesc, nsiTmpl '{}', nsiName '{}', tmplName '{}'", nsiDbfFile.getNsiTmpl(), nsiDbfFile.getNsiName(), nsiDbfFile.getTmplName());
        // Registers the catalogue description only; the physical table is created separately by
        // createVirtNsiTable.
        nsiEntityService.createNsiTableDesc(nsiDbfFile);
        return true;
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public boolean createVirtNsiTable(String tmplName, String tabName) {
        String schema = configService.getSchemaName(DbDest.NSI);
        // Existing tables are left untouched and reported as success, so repeated calls are
        // idempotent.
        if (!DbUtil.isTableExists(nsiJdbcTemplate, tabName, schema)) {
            log.info("createVirtNsiTable '{}.{}' from '{}'", schema, tabName, tmplName);
            // The new table is built from tmplName using the NSI database type and schema from
            // ConfigService.
            return DbUtil.createTable(nsiJdbcTemplate, configService.getDbType(DbDest.NSI), schema, tabName, tmplName);
        } else {
            log.info("createVirtNsiTable '{}.{}' exists", schema, tabName);
            return true;
        }
    }

    @Override
    public boolean checkNsiTable(String tabName) {
        return DbUtil.isTableExists(nsiJdbcTemplate, tabName, configService.getSchemaName(DbDest.NSI));
    }

    @Override
    public void updateColumnLen(DeltaNsiTable nsiTable) {
        String updateCols = "update DELTA_NSI_COLUMN set column_len=? where table_name=? and column_name=?";
        log.debug("updateColumnLen update '{}', table '{}'", updateCols, nsiTable.getTabName());
        for (Map.Entry<String, Integer> entry : calcColumnLen(nsiTable).entrySet()) {
            Integer rows = nsiJdbcTemplate.execute(updateCols, new PreparedStatementCallback<>() {
                @Override
                public Integer doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
                    ps.setInt(1, entry.getValue());
                    ps.setString(2, nsiTable.getTabName());
                    ps.setString(3, entry.getKey());
                    // The affected row count is only logged; an UPDATE matching no metadata row is
                    // not treated as an error.
                    return ps.executeUpdate();
                }
            });
            log.debug("updateColumnLen update, column '{}/{}', result '{}'", entry.getKey(), entry.getValue(), rows);
        }

    }

    @Override
    public Set<String> getTableIgnoredCols(String table) {
        // A table without ignored columns gets a fresh empty set, so callers can read it without a
        // null check; keys are upper-case, so the lookup must use the upper-case table name.
        return ignoredCols.getOrDefault(table, new HashSet<>());
    }

    @Override
    public List<NsiStreamInfo> getStreamInfo(String id) {
        // A null id returns the summaries of all streams instead of a single one.
        return id == null ? nsiStreamRepository.getNsiStreamInfo() : nsiStreamRepository.getNsiStreamInfoById(id);
    }

    @Override
    public void addOrUpdateStream(NsiDbfFile nsiDbfFile, NsiStreamLoadService.StreamStatus streamStatus, String statusInfo, NotificationService notificationService) {
        // Persists the status first, then re-reads the stream summary so the notification carries
        // the stored state.
        DeltaNsiStream nsiStream = nsiEntityService.addOrUpdateStream(nsiDbfFile, streamStatus, statusInfo);
        List<NsiStreamInfo> nsiStreamInfo = getStreamInfo(nsiStream.getStreamId());
        // Notification is optional; with a null service or no summary found the status is still
        // saved.
        if (notificationService != null && !nsiStreamInfo.isEmpty()) {
            // Only the first summary is sent, as text under the key "streaminfo", addressed by
            // stream id.
            notificationService.sendMessage(NoticeTopic.NSI_STREAM_LOAD, nsiStream.getStreamId(), Map.of("streaminfo", nsiStreamInfo.get(0).toString()));
        }
    }

    @Override
    public void deleteNewStatusStream() {
        int deleted = nsiEntityService.deleteNewStatusStream();
        if (deleted > 0) {
            log.debug("deleteNewStatusStream: {}", deleted);
        }
    }

    @Override
    public void deleteOldStream() {
        // Only finished streams (LOADED, WARNING, ERROR) are pruned here, with 3 passed as the
        // second argument; streams still NEW are handled by deleteNewStatusStream.
        int deletedAll = nsiEntityService.deleteStatusesDateStream(List.of(NsiStreamLoadService.StreamStatus.LOADED,
                                                                           NsiStreamLoadService.StreamStatus.WARNING,
                                                                           NsiStreamLoadService.StreamStatus.ERROR), 3);
        if (deletedAll > 0) {
            log.debug("deleteOldStream: {}", deletedAll);
        }
    }

    /**
     * The "P" flag is the only switch between databases; getNsiDbType applies the same rule, and
     * the two must stay in step so the SQL dialect matches the connection.
     */
    private JdbcTemplate getJdbcTemplate(DeltaNsiTable nsiTable) {
        String flags = nsiTable.getFlags();
        // P - признак таблицы в базе PSD
        if (flags != null && flags.contains("P")) {
            return psdJdbcTemplate;
        }
        return nsiJdbcTemplate;
    }

    private DbType getNsiDbType(DeltaNsiTable nsiTable) {
        String flags = nsiTable.getFlags();
        return configService.getDbType((flags != null && flags.contains("P")) ? DbDest.PSD : DbDest.NSI);
    }

    private Integer getMaxColumnLen(JdbcTemplate jdbcTemplate, DbType dbType, String table, String column) {
        // Builds the query for the portable length() function and rewrites it to len() for MSSQL;
        // table and column names go into the SQL text directly.
        String selectMaxLen = "select max(length(" + column + ")) from " + table;
        if (dbType == DbType.MSSQL) {
            selectMaxLen = selectMaxLen.replace("(length(", "(len(");
        }
        log.trace("getMaxColumnLen select '{}'", selectMaxLen);
        Integer res = jdbcTemplate.query(selectMaxLen, new ResultSetExtractor<>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                // -1 marks a query that returned no row; SQL MAX over an empty table returns NULL,
                // which getInt reads as 0.
                int res = -1;
                if (rs.next()) {
                    res = rs.getInt(1);
                }
                return res;
            }
        });
        log.trace("getMaxColumnLen result '{}'", res);
        return res;
    }

    private Map<String, Integer> calcColumnLen(DeltaNsiTable nsiTable) {
        // Only VARCHAR columns with a declared maximum above 8 are measured; shorter ones keep
        // their stored length.
        String selectCols = "select column_name from DELTA_NSI_COLUMN where table_name=? and column_type='VARCHAR' and column_maxlen>8";
        Map<String, Integer> res = new HashMap<>();
        log.debug("calcColumnLen select '{}', table '{}'", selectCols, nsiTable.getTabName());
        // The void block fits RowCallbackHandler, which JdbcTemplate calls with the cursor already
        // on a row; the do-while reads that row and advances through the rest itself, so each
        // column is measured once and no row means an empty map.
        nsiJdbcTemplate.query(selectCols, ps -> {
                    ps.setString(1, nsiTable.getTabName());
                },
                rs -> {
                    do {
                        String colName = rs.getString("column_name");
                        Integer len = getMaxColumnLen(getJdbcTemplate(nsiTable), getNsiDbType(nsiTable), nsiTable.getTabName(), colName);
                        // Zero, -1 or null lengths (empty table or all-null column) are stored as
                        // 1, so a column never gets a length below 1.
                        if (len != null && len > 0) {
                            res.put(colName, len);
                        } else {
                            res.put(colName, 1);
                        }
                    } while (rs.next());
                }
        );
        log.debug("calcColumnLen return '{}'", res);
        return res;
    }

    /**
     * Parses "nsi_a.col1, NSI_A.COL2, bad, a.b.c" into {NSI_A=[COL1, COL2]}: entries are trimmed
     * and upper-cased, and anything without exactly one dot is dropped.
     */
    private Map<String,Set<String>> getIgnoredCols(String ignoredCols) {
        if (ignoredCols == null)
            return null;
        Map<String, Set<String>> mapCols = new HashMap<>();
        Stream.of(ignoredCols.split(",", -1))
                .map(String::trim)
                .map(String::toUpperCase)
                .collect(Collectors.toList())
                .stream()
                .map(s -> s.split("[.]", 3))
                .filter(parts -> parts.length == 2)
                .forEach(parts -> {
                    // Columns for the same table accumulate into one set, and duplicates collapse.
                    if (mapCols.containsKey(parts[0]))
                        mapCols.get(parts[0]).add(parts[1]);
                    else {
                        Set<String> setCols = new HashSet<>();
                        setCols.add(parts[1]);
                        mapCols.put(parts[0], setCols);
                    }
                });

        return mapCols;
    }

}
