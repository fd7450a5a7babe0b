/*
 * REST endpoints under /psd/service/rest/v1 that hand each request to StreamDataProcessService and
 * wrap its results in HTTP responses, mostly with Russian text messages. Loading, control and
 * upload run inside the service, which takes an async flag. The load and upload handlers reset
 * that operation's status in the service to 0 on both the success and the error path, while the
 * control handler never touches the status. The stop and status endpoints turn a text operation
 * name into an Operation value, and the remaining endpoints return listings or conversions that
 * the service computes.
 */
package ru.ixravik.delta.psd.db.controller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.enums.Operation;
import ru.ixravik.delta.psd.db.exception.DataFileLoadException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.ReportIdentificationException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.DataFileInfo;
import ru.ixravik.delta.psd.db.service.StreamDataProcessService;

@RestController
@RequestMapping("/psd/service/rest/v1")
public class StreamDataProcessController {
    
    private static final Logger log = LoggerFactory.getLogger(StreamDataProcessController.class);
    
    @Autowired
    private ConfigService configService;

    @Autowired
    private StreamDataProcessService streamDataProcessService;
    
    /**
     * Defaults are control=false, async=true and ignore_xsd_error=true. Every exception from the
     * service is caught, logged by its message only and answered with 500 and that message, so the
     * declared checked exceptions do not escape from the service call.
     */
    @PostMapping(value = "/data/load")
    public ResponseEntity<String> loadFiles(@RequestParam(value = "control", defaultValue = "false") Boolean control, 
            @RequestParam(value = "async", defaultValue = "true") Boolean async,
            @RequestParam(value = "ignore_xsd_error", defaultValue = "true") Boolean ignore_xsd_error) 
            throws MenuFileNotFoundException, TransformerException, IOException, MetaDataNotFoundException, TemplateTransformException, MenuFileException, DataFileLoadException {
        
        List<String> loaded = new ArrayList<>();
        
        try {
            loaded = streamDataProcessService.loadDataFiles(control, async, ignore_xsd_error);
        } catch (Exception e) {
            log.error(e.getMessage());
            // The LOAD status is reset here as well as on the success path below, so a failed load
            // leaves the same status value as a finished one.
            streamDataProcessService.setOperationStatus(Operation.LOAD, 0);
            return new ResponseEntity<>("Ошибка загрузки файлов: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        log.trace("loadFiles: loaded '{}'", loaded );
        log.info("Загружено файлов: '{}'", loaded.size());
        
        streamDataProcessService.setOperationStatus(Operation.LOAD, 0);
        // The count is the size of whatever list the service returned, and with async=true that
        // list may not cover work still in progress.
        return new ResponseEntity<>("Загружено файлов: " + loaded.size(), HttpStatus.OK);           
    }
    
    /**
     * A filter is built only when code, date and bik are all given; key_r is optional inside it.
     * If any of the three is missing, null is passed and key_r is dropped. For example,
     * code=X&date=D without bik gives getLoadJournalFromDb(null).
     */
    @GetMapping(value = "/data/loadjournal")
    public ResponseEntity<?> getLoadJournal(@RequestParam(value = "code", required = false) String formcode, @RequestParam(value = "date", required = false) String repdate, @RequestParam(value = "bik", required = false) Integer repbic, @RequestParam(value = "key_r", required = false) String keyr) {
    
        log.info("getLoadJournal: code '{}' date '{}' bik '{}' key_r '{}'", formcode, repdate, repbic, keyr);
        if (formcode != null && repdate != null && repbic != null) {
            return new ResponseEntity<>(streamDataProcessService.getLoadJournalFromDb(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr)), HttpStatus.OK);
        }
        return new ResponseEntity<>(streamDataProcessService.getLoadJournalFromDb(null), HttpStatus.OK);
    }
    
    @GetMapping(value = "/inputdirlist")
    public ResponseEntity<?> getInputDirList() {

        // The path is built only for the log messages; the service builds its own file list and
        // never receives this string.
        String inputPath = configService.getPathDataLoad() + File.separator + "input" + File.separator;
        log.info("getInputDirList: inputPath '{}'", inputPath );
        
        List<DataFileInfo> list = streamDataProcessService.getDataFileList();
        
        // An empty directory gives 204 with no body rather than 200 with an empty JSON array.
        if (list.size() == 0) {
            log.warn("getInputDirList: В каталоге '{}' отсутствуют файлы для загрузки", inputPath);
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }       
        return new ResponseEntity<>(list, HttpStatus.OK);
    }
    
    /**
     * Unlike load and upload, the CONTROL status is not reset here, on either success or failure.
     */
    @PostMapping(value = "/data/control")
    public ResponseEntity<String> controlData(@RequestParam(value = "async", defaultValue = "true") Boolean async) {
    
        List<FormReq> controled = new ArrayList<>();
        
        try {
            controled = streamDataProcessService.controlReportData(async);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new ResponseEntity<>("Ошибка контроля: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        log.info("controlData: controledDataCount {}", controled.size());
        return new ResponseEntity<>("Проконтролировано данных: " + controled.size(), HttpStatus.OK);
    }

    @PostMapping(value = "/folders/make")
    public ResponseEntity<String> makeFolders() {
        int cnt = streamDataProcessService.makeFolders();
        return new ResponseEntity<>("Создано папок: " + cnt, HttpStatus.OK);
    }

    @GetMapping(value = "/date/parse")
    public ResponseEntity<?> getDate(@RequestParam("date") String date) {

        return new ResponseEntity<>(streamDataProcessService.parseDate(date), HttpStatus.OK);
    }

    @GetMapping(value = "/okud/convert")
    public ResponseEntity<?> convertCode(@RequestParam("okud") String okud, 
            @RequestParam("repdate") String repdate) throws MenuFileNotFoundException,
            IOException, MenuFileException, TransformerException, MenuTransformException, ReportIdentificationException {

        // The repdate text goes through DateUtil.toDate before the service sees it. This handler
        // catches nothing, so the service's checked exceptions propagate to Spring.
        return new ResponseEntity<>(streamDataProcessService.convertOkud(okud, DateUtil.toDate(repdate)), HttpStatus.OK);
    }
    
    @PostMapping(value = "/data/process/stop")
    public ResponseEntity<?> createFile(
            @RequestParam(value = "operation", required = false) String operation) {
        
        // A missing name or "load" maps to LOAD and "control" maps to CONTROL, both matched
        // case-insensitively. Any other text falls through to UPLOAD, so "upload", "Upload" and
        // "foo" all create the UPLOAD stop file.
        Operation op = (operation == null || operation.equalsIgnoreCase("load")) ? Operation.LOAD
                : operation.equalsIgnoreCase("control") ? Operation.CONTROL : Operation.UPLOAD;
        return new ResponseEntity<>(streamDataProcessService.createStopFile(op), HttpStatus.OK);
    }

    @GetMapping(value = "/data/process/status")
    public ResponseEntity<?> getProcessStatus(@RequestParam(value = "operation", defaultValue = "load") String operation) {
        
        // Starts as an empty map, so an unrecognised operation name such as "foo" returns {} with
        // 200 instead of an error.
        Map<String, Object> map = new HashMap<>();
        
        if (operation.equalsIgnoreCase("load")) {
            map = streamDataProcessService.getProcessStatus(Operation.LOAD);
        } else if (operation.equalsIgnoreCase("control")) {
            map = streamDataProcessService.getProcessStatus(Operation.CONTROL);
        } else if (operation.equalsIgnoreCase("upload")) {
            map = streamDataProcessService.getProcessStatus(Operation.UPLOAD);
        }
        
        return new ResponseEntity<>(map, HttpStatus.OK);
    }

    @GetMapping(value = "/data/rejected")
    public ResponseEntity<?> getRejectedFileList() {
        return new ResponseEntity<>(streamDataProcessService.getRejectedFileList(), HttpStatus.OK);
    }
    
    @GetMapping(value = "/reports/loaded")
    public ResponseEntity<?> getLoadedReports() throws MenuFileException {

        return new ResponseEntity<>(streamDataProcessService.getReportsFromDb(), HttpStatus.OK);
    }
    
    @PostMapping(value = "/data/upload")
    public ResponseEntity<String> uploadReports(@RequestParam(value = "format", defaultValue = "XML") String format, 
            @RequestParam(value = "desc", defaultValue = "false") Boolean desc,
            @RequestBody String selectedReports) {
        
        List<FormReq> uploaded = new ArrayList<>();
        
        try {
            // The selected reports arrive as the raw request body string. The format is
            // upper-cased first, so "xml" and "XML" reach the service identically.
            uploaded = streamDataProcessService.uploadDataFromDb(selectedReports, format.toUpperCase(), desc);            
        } catch (Exception e) {
            log.error(e.getMessage());
            // The UPLOAD status is reset on failure, matching the reset after a successful upload.
            streamDataProcessService.setOperationStatus(Operation.UPLOAD, 0);
            return new ResponseEntity<>("Ошибка выгрузки: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        log.info("uploadReports: uploadedReports {}", uploaded);
        
        streamDataProcessService.setOperationStatus(Operation.UPLOAD, 0);
        // A case-insensitive DOCX format switches the wording to descriptions; any other format
        // reports a count of reports.
        return new ResponseEntity<>((format.equalsIgnoreCase("DOCX") ? "Выгружено описаний: " : "Выгружено отчетов: ") + uploaded.size(), HttpStatus.OK);
    }
    
}
