/*
 * Serves read-only monitoring endpoints over the processing journal, file statuses and in/out file
 * exchanges, each turning request parameters into service arguments and wrapping the result in an
 * HTTP 200 response. Date strings are parsed through one shared formatter field, and missing
 * period bounds fall back to fixed minimum and maximum dates so an unbounded query still gets a
 * concrete range. File and package names go through `UtilityProcessService.escapeSql` before
 * reaching `DataProcessService` on most search endpoints. Parse and service exceptions are
 * declared rather than caught, so they leave the controller unhandled.
 */
package ru.ixravik.delta.foiv.processing.controller;

import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.enums.FileInTypes;
import ru.ixravik.delta.foiv.processing.enums.FileOutTypes;
import ru.ixravik.delta.foiv.processing.enums.ProcessResult;
import ru.ixravik.delta.foiv.processing.model.ProcessInfo;
import ru.ixravik.delta.foiv.processing.service.DataProcessService;
import ru.ixravik.delta.foiv.processing.service.UtilityProcessService;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@RestController
@RequestMapping(path = "/foiv/service/rest/process")
@Tag(name = "Мониторинг", description = "Методы предоставления данных для мониторинга состояния обработки")
public class DataProcessController {

    private static final Logger log = LoggerFactory.getLogger(DataProcessController.class);

    @Autowired
    ApplicationContext app;
    @Autowired
    private DataProcessService dataProcessService;
    @Autowired
    ScheduledTaskService taskService;
    @Autowired
    ShellService shellService;
    @Autowired
    UtilityProcessService utilityProcessService;

    /**
     * Pattern shared by every date parameter and by the two fallback bounds below, so a caller
     * must send both date and time to the minute.
     */
    private static final String FMT = "yyyy-MM-dd HH:mm";
    /**
     * Lower bound used when `bdate` is absent, so a search with no start date covers everything
     * from this point.
     */
    private static final String MIN_DATE = "2022-01-01 00:00";
    private static final String MAX_DATE = "2099-12-31 00:00";
    /**
     * SimpleDateFormat keeps mutable parse state and this one instance serves all concurrent
     * requests to the controller bean, so `parse(String)` is overridden as synchronized to let
     * only one thread parse at a time.
     */
    private DateFormat df = new SimpleDateFormat(FMT) {
        @Override
        public synchronized Date parse(String source) throws ParseException {
            return super.parse(source);
        }
    };

    /**
     * A raw `ResponseEntity` is built in both branches, which is why the unchecked warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    @GetMapping(value = "/journal", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessInfo>> getProcessingJournal(
            @RequestParam(value = "date", required = false) String date
    ) throws ParseException {
        // A date-only value in yyyy-MM-dd form gets " 00:00" and " 23:59" appended, giving a
        // window from the first to the last minute of that day; a malformed value makes `parse`
        // throw ParseException.
        if (date != null) {
            return new ResponseEntity(dataProcessService.getProcessingJournalFromDb(df.parse(date + " 00:00"),
                    df.parse(date + " 23:59")), HttpStatus.OK);
        } else {
            // With no date, both bounds go to the service as null, leaving the choice of range to
            // `getProcessingJournalFromDb`.
            return new ResponseEntity(dataProcessService.getProcessingJournalFromDb(null, null), HttpStatus.OK);
        }
    }

    @GetMapping(value = "/statuses", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getProcessStatuses(
            @RequestParam(value = "name", required = false) String name
    ) {
        // Without a name the reply combines two lists: service statuses under "af" and the display
        // names of every `ProcessResult` constant under "kvit".
        if (name == null) {
            List<String> nameList = new ArrayList<>();
            // Walks the constants in declaration order, so "kvit" keeps the enum order.
            Arrays.asList(ProcessResult.values()).forEach(entry -> nameList.add(entry.getName()));

            // `Map.of` rejects null values, so this branch throws if the service returns null for
            // a null name.
            return new ResponseEntity<>(new Gson().toJson(Map.of(
                    "af", dataProcessService.getProcessStatuses(name),
                    "kvit", nameList
            )), HttpStatus.OK);
        } else {
            // With a name, only the service's answer for that name is serialized, without the
            // "kvit" list.
            return new ResponseEntity<>(new Gson().toJson(dataProcessService.getProcessStatuses(name)), HttpStatus.OK);
        }
    }

    /**
     * Takes the same filters as `/files` but returns only the number of matching records, so a
     * client can size pages or totals before fetching the list.
     */
    @GetMapping(value = "/files/count", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Long> getProcessedFilesCountForPeriod(
            @RequestParam(value = "bdate", required = false) String beginDate,
            @RequestParam(value = "edate", required = false) String endDate,
            @RequestParam(value = "itv", required = false) List<String> itvIdList,
            @RequestParam(value = "fname", required = false) String fileName,
            @RequestParam(value = "tname", required = false) String tpkgName,
            @RequestParam(value = "strid", required = false) String strId,
            @RequestParam(value = "directionId", defaultValue = "0") int directionId
    ) throws ParseException, BankIdCheckException, MultiProfileException, MismatchedItvParType {
        log.info("getProcessedFilesCountForPeriod: beginDate '{}' endDate '{}' itvIdList '{}' fileName '{}' tpkgName '{}' strId '{}' directionId '{}'",
                beginDate, endDate, itvIdList, fileName, tpkgName, strId, directionId);
        // Missing bounds are replaced by MIN_DATE and MAX_DATE before parsing; file and package
        // names are escaped, while the `itv` list and `strid` pass through unchanged.
        Long count = dataProcessService.getCountForPeriod(df.parse(beginDate != null ? beginDate : MIN_DATE),
                df.parse(endDate != null ? endDate : MAX_DATE), itvIdList, utilityProcessService.escapeSql(fileName),
                utilityProcessService.escapeSql(tpkgName), strId, directionId);
        return new ResponseEntity<>(count, HttpStatus.OK);
    }

    /**
     * Record-list counterpart of `/files/count`; it applies the same defaults and escaping, so
     * both endpoints receive identical arguments for the same query.
     */
    @GetMapping(value = "/files", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessInfo>> getProcessedFilesForPeriod(
            @RequestParam(value = "bdate", required = false) String beginDate,
            @RequestParam(value = "edate", required = false) String endDate,
            @RequestParam(value = "itv", required = false) List<String> itvIdList,
            @RequestParam(value = "fname", required = false) String fileName,
            @RequestParam(value = "tname", required = false) String tpkgName,
            @RequestParam(value = "strid", required = false) String strId,
            @RequestParam(value = "directionId", defaultValue = "0") int directionId
    ) throws ParseException, BankIdCheckException, MultiProfileException, MismatchedItvParType {
        log.info("getProcessedFilesForPeriod: beginDate '{}' endDate '{}' itvIdList '{}' fileName '{}' tpkgName '{}' strId '{}' directionId '{}",
                beginDate, endDate, itvIdList, fileName, tpkgName, strId, directionId);
        List<ProcessInfo> journal = dataProcessService.getInfoForPeriod(df.parse(beginDate != null ? beginDate : MIN_DATE),
                df.parse(endDate != null ? endDate : MAX_DATE), itvIdList, utilityProcessService.escapeSql(fileName),
                utilityProcessService.escapeSql(tpkgName), strId, directionId);
        return new ResponseEntity<>(journal, HttpStatus.OK);
    }

    /**
     * Looks up journal entities directly rather than `ProcessInfo` views; both names are optional
     * and are escaped before the lookup.
     */
    @GetMapping(value = "/file-by-name", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessingJournal>> getProcessedFilesByName(
            @RequestParam(value = "fname", required = false) String fileName,
            @RequestParam(value = "tname", required = false) String tpkgName
    ) {
        log.info("getProcessedFilesByName: fileName '{}' tpkgName '{}'", fileName, tpkgName);
        List<ProcessingJournal> journal = dataProcessService.getInfoByName(utilityProcessService.escapeSql(fileName),
                utilityProcessService.escapeSql(tpkgName));

        return new ResponseEntity<>(journal, HttpStatus.OK);
    }

    /**
     * Outgoing-file search fixed to `FileOutTypes.ED`; a client cannot select another output type
     * through this endpoint.
     */
    @GetMapping(value = "/out/files", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessInfo>> getFilesOutForPeriod(
            @RequestParam(value = "bdate", required = false) String beginDate,
            @RequestParam(value = "edate", required = false) String endDate,
            @RequestParam(value = "fname", required = false) String fileName,
            @RequestParam(value = "strid", required = false) String strId) throws ParseException, BankIdCheckException {
        log.info("getFilesOutForPeriod: beginDate '{}' endDate '{}' fileName '{}' strId '{}'", beginDate, endDate, fileName, strId);
        // Only the file name is escaped here; `strid` is forwarded as received.
        List<ProcessInfo> journal = dataProcessService.getOutFilesInfoForPeriod(df.parse(beginDate != null ? beginDate : MIN_DATE),
                df.parse(endDate != null ? endDate : MAX_DATE), utilityProcessService.escapeSql(fileName),
                FileOutTypes.ED, strId);
        return new ResponseEntity<>(journal, HttpStatus.OK);
    }

    /**
     * Incoming-file search fixed to `FileInTypes.ED`, using the same date defaults as the other
     * period searches.
     */
    @GetMapping(value = "/in/files", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessInfo>> getFilesInForPeriod(
            @RequestParam(value = "bdate", required = false) String beginDate,
            @RequestParam(value = "edate", required = false) String endDate,
            @RequestParam(value = "fname", required = false) String fileName,
            @RequestParam(value = "strid", required = false) String strId) throws ParseException, BankIdCheckException {
        log.info("getFilesInForPeriod: beginDate '{}' endDate '{}' fileName '{}' strId '{}'",
                beginDate, endDate, fileName, strId);
        // The file name reaches the service exactly as received.
        List<ProcessInfo> journal = dataProcessService.getInFilesInfoForPeriod(df.parse(beginDate != null ? beginDate
                        : MIN_DATE), df.parse(endDate != null ? endDate : MAX_DATE), fileName, FileInTypes.ED, strId);
        return new ResponseEntity<>(journal, HttpStatus.OK);
    }

    /**
     * `fname` is required here, so Spring rejects a request that omits it before this method runs.
     */
    @GetMapping(value = "/out/file/receipts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessInfo>> getReceiptForOutFile(
            @RequestParam("fname") String fileName) throws ParseException, BankIdCheckException {
        log.info("getReceiptForOutFile: fileName '{}'", fileName);
        // The second argument is always null from this endpoint.
        List<ProcessInfo> journal = dataProcessService.getReceiptForOutFile(fileName, null);
        return new ResponseEntity<>(journal, HttpStatus.OK);
    }

    /**
     * Incoming-file mirror of the receipts endpoint: required `fname`, null second argument.
     */
    @GetMapping(value = "/in/file/confirmations", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<ProcessInfo>> getConfirmationForInFile(
            @RequestParam("fname") String fileName) throws ParseException, BankIdCheckException {
        log.info("getConfirmationForInFile: fileName '{}'", fileName);
        List<ProcessInfo> journal = dataProcessService.getConfirmationForInFile(fileName, null);
        return new ResponseEntity<>(journal, HttpStatus.OK);
    }
}
