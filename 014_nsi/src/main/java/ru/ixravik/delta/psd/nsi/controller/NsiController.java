/*
 * Exposes the NSI reference-book service over REST: starting, stopping and inspecting the stream
 * loader; listing tables, columns and table data; listing, uploading, loading and deleting data
 * files. Each handler logs the request, hands the work to one or more injected services and turns
 * the result into an HTTP status. Several list endpoints answer 204 with no body when the list is
 * empty. Errors come back as a plain message with 404 or 500. Loading a dbf file needs two calls
 * in order: createNsiDescTable must return true before loadNsi runs. The only shared mutable state
 * is the mapper field, used by the table-data endpoint.
 */
package ru.ixravik.delta.psd.nsi.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.common.json.TimestampSerializer;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.psd.db.service.FormService;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.dto.NsiTableInfo;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumn;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.nsi.service.NsiFileService;
import ru.ixravik.delta.psd.nsi.service.NsiLoadService;
import ru.ixravik.delta.psd.nsi.service.NsiService;
import ru.ixravik.delta.psd.nsi.service.NsiStreamLoadService;

@RestController
@RequestMapping("/nsi/service/rest/v1")
public class NsiController {

    private static final Logger log = LoggerFactory.getLogger(NsiController.class);
    /**
     * Pattern for the filedate and dates parameters of the upload endpoints and for their log
     * lines; a value that fails to parse is replaced by the current time, e.g. "2024-01-31"
     * without a time part falls back to now.
     */
    private static final String DATETIME_FMT = "yyyy-MM-dd HH:mm:ss";

    private final ConfigService configService;
    private final NsiService nsiService;
    private final NsiLoadService nsiLoadService;
    private final NsiFileService nsiFileService;
    private final FormService formService;
    private final NsiStreamLoadService nsiStreamLoadService;

    /**
     * Used only by getNsiTableData. Timestamp extends Date, so it gets its own serializer; lookup
     * by class then picks TimestampSerializer for Timestamp values and DateSerializer for plain
     * Date values, both writing yyyy-MM-dd. The raw JsonSerializer casts let both be passed to the
     * generic addSerializer.
     */
    ObjectMapper mapper = JsonMapper.builder()
            .addModule(new SimpleModule()
                    .addSerializer(Timestamp.class, (JsonSerializer) new TimestampSerializer("yyyy-MM-dd"))
                    .addSerializer(Date.class, (JsonSerializer) new DateSerializer(false, new SimpleDateFormat("yyyy-MM-dd")))
            ).build();

    public NsiController(ConfigService configService, NsiService nsiService,
                         NsiLoadService nsiLoadService, NsiFileService nsiFileService, FormService formService, NsiStreamLoadService nsiStreamLoadService) {
        this.configService = configService;
        this.nsiService = nsiService;
        this.nsiLoadService = nsiLoadService;
        this.nsiFileService = nsiFileService;
        this.formService = formService;
        this.nsiStreamLoadService = nsiStreamLoadService;
    }

    @GetMapping("/stream/status")
    public ResponseEntity<Map<String, Object>> getStreamStatus(){
        // Both flags are sent as the strings "true" and "false", not JSON booleans, under the two
        // fixed keys.
        Map<String, Object> namevalues = Map.of("streamstarted", nsiStreamLoadService.isStartedStreamLoad()? "true":"false",
                "streamrunning", nsiStreamLoadService.isRunningStreamLoad()? "true":"false"
                );
        return new ResponseEntity<>(namevalues, HttpStatus.OK);
    }

    @PostMapping("/stream/status")
    public ResponseEntity<String> setStreamStatus(
            @RequestParam(value="onoff", required = false, defaultValue = "false") boolean onoff){
        String res;
        // A missing onoff binds to false, so a POST without the parameter stops the stream.
        if(onoff){
            // startStreamLoad signals success with null; any non-null string is an error text and
            // is returned as the body with status 500.
            res = nsiStreamLoadService.startStreamLoad();
            if(res != null)
                return new ResponseEntity<>(res, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        else
            nsiStreamLoadService.stopStreamLoad();
        // The stop branch checks no result from the service, so it always answers "stopped" with
        // 200.
        return new ResponseEntity<>(onoff? "started" : "stopped", HttpStatus.OK);
    }
    @GetMapping("/stream/wait")
    public ResponseEntity<String> getStreamStatusWait(){
        // Stops the stream load and blocks this request until the service returns; its result
        // string is passed through as the body.
        var result = nsiStreamLoadService.stopAndWaitStreamLoad();
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @GetMapping("/stream/info")
    public ResponseEntity<?> getStreamInfo(
            @RequestParam(value="id", required = false) String id){
        // Without id the service's overall stream info is returned; with id, the service's JSON
        // for that one entry.
        if(id == null){
            return new ResponseEntity<>(nsiStreamLoadService.getStreamInfo(), HttpStatus.OK);
        }
        else{
            return new ResponseEntity<>(nsiStreamLoadService.getStreamInfoJson(id), HttpStatus.OK);
        }
    }

    /**
     * Список доступных разделов справочников НСИ для выбранной формы и даты
     *
     * @param code код формы
     * @param repdate дата отчёта
     * @return список разделов НСИ
     */
    @GetMapping("/table")
    public ResponseEntity<?> getNsiTable(
            @RequestParam(value = "code", required = false) String code,
            @RequestParam(value = "repdate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date repdate) {

        log.info("Request table ({} {})", code, DateUtil.fromDate(repdate));
        List<NsiTableInfo> tableInfoList;
        // Filtering by the form's NSI list needs both a non-empty code and a repdate; if either is
        // missing all tables are listed, e.g. code=F1 without repdate returns every table.
        if (code != null && !code.isEmpty() && repdate != null) {
            // отсечение по НСИ, заданным для формы
            tableInfoList = nsiService.getNsiTableInfo(formService.getFormNsi(code, repdate));
        } else {
            tableInfoList = nsiService.getNsiTableInfo();
        }
        log.info("Request table, Return {}", tableInfoList.size());
        if (tableInfoList.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        } else {
            return new ResponseEntity<>(tableInfoList, HttpStatus.OK);
        }
    }

    @GetMapping("/tablecount")
    public ResponseEntity<Long> getTable() {
        log.info("Request tablecount");
        // Total count as reported by the service, always with 200.
        Long result = nsiService.getNsiTableCount();
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @GetMapping("/tabcolumn")
    public ResponseEntity<?> getNsiColumn(@RequestParam(value = "tablename", required = false) String tablename) {
        log.info("Request tabcolumn for {}", tablename == null ? "all" : tablename);
        // tablename may be null, meaning all tables. getTableIgnoredCols is called again for each
        // column, and columns named there are dropped: columns A, B, C with ignored [B] give A, C.
        List<DeltaNsiColumn> nsiColumns = nsiService.getNsiColumns(tablename).stream()
                .filter(c -> !nsiService.getTableIgnoredCols(tablename).contains(c.getColumnName()))
                .collect(Collectors.toList());
        log.info("Request tabcolumn, Return {}", nsiColumns.size());
        if (nsiColumns.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        } else {
            return new ResponseEntity<>(nsiColumns, HttpStatus.OK);
        }
    }

    @GetMapping("/nsidata")
    public ResponseEntity<?> getNsiTableData(@RequestParam("nsiname") String nsiname) throws JsonProcessingException {
        log.info("Request nsidata for {}", nsiname == null ? "none" : nsiname);
        if (nsiname == null)
            return new ResponseEntity<>("Справочник НСИ не задан", HttpStatus.NOT_FOUND);
        // A null result means the name is unknown, and the client gets 404 with the name in the
        // message.
        DeltaNsiTable item = nsiService.getNsiTable(nsiname);
        if (item == null) {
            log.error("Request nsidata, Nsiname not found '{}'", nsiname);
            return new ResponseEntity<>(String.format("Справочник НСИ '%s' не найден", nsiname), HttpStatus.NOT_FOUND);
        }
        log.info("Request nsidata, Nsiname '{}' Tablename '{}'", nsiname, item.getTabName());
        // All rows of the table come back in one list of column-name to value maps.
        List<Map<String, Object>> tableData = nsiService.getNsiData(item);
        log.info("Request nsidata, Return rows {}", tableData.size());
        // own mapper so that dates are written as yyyy-MM-dd instead of numeric timestamps
        return new ResponseEntity<>(mapper.writeValueAsString(tableData), HttpUtil.getJsonHeaders(), HttpStatus.OK);
    }

    @GetMapping("/nsidirlist")
    public ResponseEntity<?> getNsiDirList() {
        log.info("Request nsidirlist");
        // The no-argument listing is empty when nothing is found in the directory given by
        // configService.getPathNsi, which is why that path appears in the warning.
        List<NsiDataFile> list = nsiFileService.getListNsi();
        if (list.isEmpty()) {
            log.warn("Request nsidirlist, Nsi dir '{}' is empty", configService.getPathNsi());
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        log.info("Request nsidirlist, return {}", list.size());
        return new ResponseEntity<>(list, HttpStatus.OK);
    }

    @PutMapping("/nsidirlist")
    public ResponseEntity<List<NsiDbfFile>> putNsiFileList(@RequestBody final List<NsiDataFile> nsiDataFileList) {
        log.info("Request file to load {}", nsiDataFileList.size());
        // Passes false as the second flag; the stream listing below passes true for the same call.
        List<NsiDbfFile> result = nsiService.getListNsiToLoad(nsiDataFileList, false);
        log.info("Request file to load, return {}", result.size());
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    // формирует список файлов входного каталога; canload=true у тех, которые можно загружать
    @GetMapping("/nsidirstream")
    public ResponseEntity<List<NsiDbfFile>> nsiFileListStream() {
        // Reads the INPUT directory, not the one used by getNsiDirList.
        List<NsiDataFile> nsiDataFileList = nsiFileService.getListNsi(ConfigService.NsiDir.INPUT);
        log.info("Request stream files {}", nsiDataFileList.size());
        List<NsiDbfFile> result = nsiService.getListNsiToLoad(nsiDataFileList, true);
        // The count of loadable files only feeds the log line; the response holds every file,
        // loadable or not.
        long load = result.stream().filter(NsiDbfFile::isCanload).count();
        log.info("Request stream to load, return {}/{}", result.size(), load);
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @DeleteMapping("/nsidirlist")
    public ResponseEntity<List<NsiDataFile>> deleteNsiFileList(@RequestBody final List<NsiDataFile> nsiDataFileList) {
        log.info("Request file to delete {}", nsiDataFileList.size());
        // The response holds what the service reports as deleted, which may be fewer than were
        // requested.
        List<NsiDataFile> deletedDataFileList = nsiLoadService.deleteNsiDataFiles(nsiDataFileList);
        log.info("Request file to delete, return {}", deletedDataFileList.size());
        return new ResponseEntity<>(deletedDataFileList, HttpStatus.OK);
    }

    // Выполняет загрузку выбранных файлов из списка
    @PutMapping("/nsiloadlist")
    public ResponseEntity<List<NsiDbfFile>> putNsiDbfFileList(@RequestBody final List<NsiDbfFile> nsiDbfFileList) {
        log.info("Request data files to load {}", nsiDbfFileList.size());
        List<NsiDbfFile> result = new ArrayList<>();
        // Unselected entries are dropped from the response entirely. Example: three entries, two
        // selected, and table creation fails for the first selected one; the response has two
        // items, the first exactly as sent and the second as returned by loadNsi.
        for (NsiDbfFile nsiDbfFile : nsiDbfFileList.stream().filter(NsiDbfFile::isSelected).collect(Collectors.toList())) {
            log.info("Selected file to load {}, source {}", nsiDbfFile.getDbfName(), nsiDbfFile.getSource());
            if (nsiLoadService.createNsiDescTable(nsiDbfFile)) {
                result.add(nsiLoadService.loadNsi(nsiDbfFile, ConfigService.NsiDir.ROOT));
            } else {
                result.add(nsiDbfFile);
            }
        }
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @DeleteMapping("/nsiloadlist")
    public ResponseEntity<List<NsiDbfFile>> putNsiDbfFileDeleteList(@RequestBody final List<NsiDbfFile> nsiDbfFileList) {
        log.info("Request dbf-files to delete {}", nsiDbfFileList.size());
        // Only selected entries reach the service, and its returned list is the response.
        List<NsiDbfFile> toDelete = nsiDbfFileList.stream().filter(NsiDbfFile::isSelected).collect(Collectors.toList());
        return new ResponseEntity<>(nsiLoadService.deleteNsi(toDelete), HttpStatus.OK);
    }

    // загрузка одного dbf-файла; если имя НСИ совпало с nsiname.fail, возвращается ошибка
    @PutMapping("/nsiloaddbf")
    public ResponseEntity<?> putNsiDbfFile(@RequestBody NsiDbfFile nsiDbfFile) {
        log.info("Request dbf-file to load '{}' from '{}'", nsiDbfFile.getDbfName(), nsiDbfFile.getSource());
        // Read on every request, so a config change takes effect without a restart; an absent key
        // leaves null and disables the check below.
        String nsiNameFail = configService.getAppDeltaKoConfigValue("nsiname.fail");
        NsiDbfFile nsiDbfFileResult = nsiDbfFile;
        // When creating the description table fails, the request object is kept unchanged and
        // still goes through the name check.
        if (nsiLoadService.createNsiDescTable(nsiDbfFile)) {
            nsiDbfFileResult = nsiLoadService.loadNsi(nsiDbfFile, ConfigService.NsiDir.ROOT);
        }
        // The check runs after the load has already happened; a matching NSI name answers 500 with
        // the configured name as body, otherwise the loaded file comes back with 200.
        if (nsiNameFail != null && nsiNameFail.equals(nsiDbfFileResult.getNsiName())) {
            return new ResponseEntity<>(nsiNameFail, HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            return new ResponseEntity<>(nsiDbfFileResult, HttpStatus.OK);
        }
    }

    @PostMapping("/file")
    public ResponseEntity<?> saveFile(@RequestParam("filename") String filename,
                                      @RequestParam("filedate") String filedate,
                                      MultipartFile file) {
        log.info("Request save file '{}' date '{}'", filename, filedate);
        String nsiPath = configService.getPathNsi();
        // file has no @RequestParam and is bound by its parameter name; an empty upload answers
        // 404 "No file" before anything is written.
        if (file.isEmpty()) {
            log.error("Request save file content is empty");
            return new ResponseEntity<>("No file", HttpStatus.NOT_FOUND);
        }
        Date filedt;
        try {
            // Only DateTimeParseException is caught here; any other exception from DateUtil is not
            // handled in this method.
            filedt = DateUtil.toDateTime(filedate, DATETIME_FMT);
        } catch (DateTimeParseException e) {
            log.warn("Request save file invalid filedate {}, set current", filedate);
            filedt = new Date();
        }
        // filename comes from the request as given, e.g. "../x.dbf" normalizes to a path outside
        // nsiPath and is refused with 400 before any write.
        var path = Paths.get(nsiPath, filename);
        // the file must stay inside the NSI directory
        if (!path.normalize().startsWith(Paths.get(nsiPath).normalize())) {
            log.error("Request save file invalid filename '{}'", filename);
            return new ResponseEntity<>("Invalid filename", HttpStatus.BAD_REQUEST);
        }
        String err = null;
        try {
            long len;
            try (InputStream is = file.getInputStream()) {
                // An existing file with the same name is overwritten; len is the number of bytes
                // actually copied.
                len = Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("Request save file '{}' len '{}' date '{}'", path.toString(), len, DateUtil.fromDate(filedt, DATETIME_FMT));
            // The file's modification time becomes the client-supplied date, so later directory
            // listings show it; the boolean result of setLastModified is not checked.
            path.toFile().setLastModified(filedt.getTime());
            NsiDataFile nsiDataFile = new NsiDataFile();
            nsiDataFile.setPathName(nsiPath);
            nsiDataFile.setDataFilename(filename);
            nsiDataFile.setFileLen(len);
            nsiDataFile.setFileDate(filedt);
            return new ResponseEntity<>(nsiDataFile, HttpStatus.OK);
        } catch (Exception e) {
            err = e.getMessage();
            log.error("Request save file copy error to '{}'", path.toString(), e);
            return new ResponseEntity<>(err, HttpStatus.NOT_FOUND);
        }
    }

    @PostMapping("/files")
    public ResponseEntity<?> saveFiles(@RequestParam("files") MultipartFile[] files,
                                       @RequestParam(value = "dates", required = false) String[] dates) {
        log.info("Request save files {}", files.length);
        String nsiPath = configService.getPathNsi();
        List<NsiDataFile> nsiDataFiles = new ArrayList<>();

        for (int i = 0; i < files.length; i++) {
            MultipartFile file = files[i];
            if (file.isEmpty())
                log.error("Request save files content [{}] is empty", i);
            else {
                // The name comes from the upload's original filename after StringUtils.cleanPath,
                // and dates[i] is paired with files[i] by position.
                String fileName = StringUtils.cleanPath(file.getOriginalFilename());
                Date filedt;
                // Missing dates fall back to now: three files with two dates give the third file
                // the current time.
                if (dates != null && dates.length > i) {
                    try {
                        filedt = DateUtil.toDateTime(dates[i], DATETIME_FMT);
                    } catch (DateTimeParseException e) {
                        log.warn("Request save files invalid date file[{}] {}", i, dates[i]);
                        filedt = new Date();
                    }
                } else {
                    log.warn("Request save files date file[{}] not set", i);
                    filedt = new Date();
                }
                log.info("Request save files filename {} date {} size {}", fileName, DateUtil.fromDate(filedt, DATETIME_FMT), file.getSize());
                // the file must stay inside the NSI directory
                if (!Paths.get(nsiPath, fileName).normalize().startsWith(Paths.get(nsiPath).normalize())) {
                    log.error("Request save files invalid filename {}", fileName);
                    continue;
                }
                try {
                    File outfile = Paths.get(nsiPath, fileName).toFile();
                    file.transferTo(outfile);
                    outfile.setLastModified(filedt.getTime());
                    NsiDataFile nsiDataFile = new NsiDataFile();
                    nsiDataFile.setPathName(nsiPath);
                    nsiDataFile.setDataFilename(fileName);
                    // The stored length is the upload size reported by Spring, not a count of
                    // bytes written.
                    nsiDataFile.setFileLen(file.getSize());
                    nsiDataFile.setFileDate(filedt);
                    nsiDataFiles.add(nsiDataFile);
                } catch (IOException e) {
                    log.error("Request save files error save file {}", fileName, e);
                }
            }
        }
        // The reply is 200 even when no file was saved, in which case the list is empty.
        return new ResponseEntity<>(nsiDataFiles, HttpStatus.OK);
    }

    @PostMapping("/loadnsifile")
    public ResponseEntity<?> loadNsiFile(@RequestParam("nsi") String nsi,
                                         @RequestParam("filename") String filename,
                                         @RequestParam("filedate") String filedate,
                                         @RequestParam("file") MultipartFile file) {

        // The size in the log line falls back to 0 when file is null, so logging does not fail
        // before the null check below.
        log.info("loadNsiFile nsi '{}' file '{}' date '{}' size '{}'", nsi, filename, filedate, file==null? 0L: file.getSize());
        Date filedt;
        try {
            filedt = DateUtil.toDateTime(filedate, DATETIME_FMT);
        } catch (DateTimeParseException e) {
            log.warn("loadNsiFile invalid filedate {}, set current", filedate);
            filedt = new Date();
        }

        // The date is parsed before this check, so a bad filedate is only logged even when no file
        // was sent.
        if(file == null)
            return new ResponseEntity<>("Файл для загрузки не задан", HttpStatus.INTERNAL_SERVER_ERROR);
        try {
            try(InputStream is = file.getInputStream()) {
                // The upload stream goes straight to the service, which must read it inside this
                // call: try-with-resources closes it as soon as loadNsiFile returns.
                NsiDbfFile dbfFile = nsiLoadService.loadNsiFile(nsi, filename, filedt, file.getSize(), is);
                return new ResponseEntity<>(dbfFile, HttpStatus.OK);
            }
        } catch (IOException e) {
            // Only IOException becomes a 500 with its message; other exceptions from the service
            // are not caught here.
            return new ResponseEntity<>("Ошибка загрузки файла: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
