/*
 * A REST controller under /foiv/service/rest/process that lists the TRANSFER file formats, builds
 * TRANSFER and other archive files from uploaded files, and places uploaded files in the packet
 * transfer directory. Both create endpoints parse their JSON parameters with Gson and open a
 * logged action with loggerService. They validate the input, derive a string bank id and the
 * outgoing base directory from the profile, and delegate the archive building to
 * TransferProcessService. Every exit after the action is opened closes it with logActionEnd, as
 * either EXECUTED or ACTION_ERROR. Failures come back as ResultInfo with success false under HTTP
 * 200, so clients must read the flag rather than the status.
 */
package ru.ixravik.delta.foiv.processing.controller;

import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.processing.enums.TransferFormat;
import ru.ixravik.delta.foiv.processing.model.ArchiveParams;
import ru.ixravik.delta.foiv.processing.model.ResultInfo;
import ru.ixravik.delta.foiv.processing.model.TransferFileInfo;
import ru.ixravik.delta.foiv.processing.model.TransferParams;
import ru.ixravik.delta.foiv.processing.service.StreamProcessService;
import ru.ixravik.delta.foiv.processing.service.TransferProcessService;
import ru.ixravik.delta.foiv.processing.service.UtilityProcessService;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

/**
 * Контроллер обработки Файла TRANSFER
 *
 */
@RestController
@RequestMapping("/foiv/service/rest/process")
@Tag(name = "Файл TRANSFER", description = "Методы для подготовки файла TRANSFER")
public class TransferProcessController {

    private static final Logger log = LoggerFactory.getLogger(TransferProcessController.class);

    @Autowired
    ConfigService configService;

    @Autowired
    TransferProcessService transferProcessService;

    @Autowired
    StreamProcessService streamProcessService;

    @Autowired
    private MultiProfileParService profileParService;

    @Autowired
    private LoggerService loggerService;

    @Autowired
    private UtilityProcessService utilityProcessService;

    /**
     * SLF4J pattern with one placeholder, used for error logs in createTransferArj; createArchive
     * writes its own literal prefix instead.
     */
    private static final String ERROR_MESSAGE = "createTransferArj: {}";

    /**
     * Key of the result map returned by the service; its value is cast to int, and a value above 1
     * means the archive was split into several volumes.
     */
    private static final String COUNT = "count";

    /**
     * Builds a map from each TransferFormat name to its regex; the order in the JSON is
     * unspecified because a HashMap is used, and a repeated name would keep only the last regex.
     */
    @GetMapping(value = "/transfer/formats", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, String>> getTransferFormatNames() {
        Map<String, String> formatInfo = new HashMap<>();
        Arrays.asList(TransferFormat.values()).forEach(entry -> formatInfo.put(entry.getName(), entry.getRegex()));
        return new ResponseEntity<>(formatInfo, HttpStatus.OK);
    }

    /**
     * Checks run in a fixed order and return at the first failing stage: the target folder must
     * exist, then every file name must pass the structure check, then names are matched against
     * the bank numbers and sizes are checked, then the bank id and base directory are resolved,
     * and only then is the archive built.
     */
    @PostMapping(value = "/transfer/create", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Подготовка файла TRANSFER", description = "Формирование файла TRANSFER")
    public ResponseEntity<ResultInfo> createTransferArj(@Parameter(description = "Значения реквизитов TRANSFER") @RequestPart("params") String json,
                                                        @Parameter(description = "Файлы для TRANSFER.ARJ") @RequestPart("files") MultipartFile[] innerFiles,
                                                        @Parameter(description = "Признак необходимости отправки ARJ-архива") @RequestPart(value = "send", required = false) String send) {
        log.info("createTransferArj: parameters '{}' innerFiles.length '{}' send '{}'", json, innerFiles != null ? innerFiles.length : null, send);
        // The ITV kind is fixed to ITV_TR here, so the foivItv null test further down is always
        // true on this path.
        FoivItv foivItv = FoivItv.ITV_TR;
        // Fields that are missing from the JSON stay null in TransferParams; getPath,
        // getBankRegNum and getBankFilNum are all read later.
        TransferParams transferParams = new Gson().fromJson(json, TransferParams.class);

        String msg = String.format("Вид ИТВ %s, тип кода сведений %s", foivItv.getId(), transferParams.getFormat());
        // The returned actionId links every later logEvent and logActionEnd call to this action,
        // so a new exit path must also end the action.
        Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ARCHIVE_CREATE, msg);

        // The folder check runs before any file is inspected, so a missing folder is reported even
        // when the files are also invalid.
        File transferFolder = new File(transferParams.getPath());
        if (!transferFolder.exists()) {
            String errorMessage = "Формирование АФ TRANSFER не может быть завершено. Не найден каталог размещения АФ TRANSFER";
            log.error(ERROR_MESSAGE, errorMessage);
            loggerService.logEvent(actionId, errorMessage, getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, errorMessage), HttpStatus.OK);
        }

        // проверка корректности структуры имен входящих в АФ файлов
        List<String> errMsgList1 = new ArrayList<>();
        for (MultipartFile innerFile : innerFiles) {
            boolean result = transferProcessService.checkFileNameStructure(innerFile.getOriginalFilename(), transferParams);
            if (!result) {
                errMsgList1.add(innerFile.getOriginalFilename());
            }
        }
        if (!errMsgList1.isEmpty()) {
            String errMsg1 = String.format("Некорректная структура наименования следующих файлов: %s", String.join(", ", errMsgList1));
            log.error(ERROR_MESSAGE, errMsg1);
            loggerService.logEvent(actionId, errMsg1, getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, errMsg1), HttpStatus.OK);
        }

        List<String> errMsgList2 = new ArrayList<>();
        List<String> errMsgList3 = new ArrayList<>();
        // One pass runs both the bank-number check and the size check, so one file can appear in
        // both lists.
        for (MultipartFile innerFile : innerFiles) {
            boolean result = transferProcessService.checkFileName(innerFile.getOriginalFilename(), transferParams);
            if (!result) {
                errMsgList2.add(innerFile.getOriginalFilename());
            }
            result = transferProcessService.checkFileSize(innerFile.getSize());
            if (!result) {
                errMsgList3.add(innerFile.getOriginalFilename());
            }
        }

        String errMsg2 = "";
        String errMsg3 = "";

        if (!errMsgList2.isEmpty()) {
            errMsg2 = String.format("Формирование АФ TRANSFER не может быть завершено. Следующие файлы не соответствуют заданному регистрационному номеру КО и (или) номеру филиала КО: %s", String.join(", ", errMsgList2));
            log.error(ERROR_MESSAGE, errMsg2);
        }
        if (!errMsgList3.isEmpty()) {
            errMsg3 = String.format("Размеры следующих файлов превышают максимально допустимый размер 50 Мб: %s",String.join(", ", errMsgList3));
            log.error(ERROR_MESSAGE, errMsg3);
        }
        // When both lists have entries, the two messages are joined with a newline into one event
        // and one response; otherwise only the non-empty one is reported.
        if (!errMsgList2.isEmpty() && !errMsgList3.isEmpty()) {
            loggerService.logEvent(actionId, errMsg2 + "\n" + errMsg3, getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, errMsg2 + "\n" + errMsg3), HttpStatus.OK);
        }
        else {
            if (!errMsgList2.isEmpty()) {
                loggerService.logEvent(actionId, errMsg2, getClass().getName(), EventStates.ACTION_ERROR);
                loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                return new ResponseEntity<>(new ResultInfo(false, errMsg2), HttpStatus.OK);
            } else if (!errMsgList3.isEmpty()) {
                loggerService.logEvent(actionId, errMsg3, getClass().getName(), EventStates.ACTION_ERROR);
                loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                return new ResponseEntity<>(new ResultInfo(false, errMsg3), HttpStatus.OK);
            }
        }

        String strId;
        String dirBase = null;
        try {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric registration
            // or branch number; the catch below turns that into a failed ResultInfo that carries
            // the exception message.
            strId = BankIdUtil.strIdFromNums(Integer.parseInt(transferParams.getBankRegNum()), Integer.parseInt(transferParams.getBankFilNum()));
            // dirBase is the DIR_BASE subdirectory of the outgoing directory that the profile
            // holds for this bank id and ITV kind; it stays null when no id was produced.
            dirBase = foivItv != null && strId != null ? profileParService.getItvAfSubDir(strId, foivItv, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE) : null;
        } catch (Exception e) {
            loggerService.logEvent(actionId, e.getMessage(), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }

        Map<String, Object> resultMap;
        try {
            // Boolean.valueOf yields true only for the text "true" in any case, so an absent send
            // part (null) means the archive is not sent.
            resultMap = transferProcessService.createTransferArj(transferParams, innerFiles, Boolean.valueOf(send), dirBase, strId);
        } catch (Exception e) {
            loggerService.logEvent(actionId, e.getMessage(), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }

        // The cast expects the service to store an Integer under "count"; a count of 1 selects the
        // single-archive wording.
        loggerService.logEvent(actionId, ((int)resultMap.get(COUNT)) > 1 ? "Многотомный АФ TRANSFER сформирован" : "АФ TRANSFER сформирован", getClass().getName(), EventStates.EXECUTED);
        loggerService.logActionEnd(actionId, msg, ActionStates.EXECUTED);
        // The success text names the local folder and, only when send is true, the packet transfer
        // directory dirBase.
        return new ResponseEntity<>(new ResultInfo(true, String.format("%sАФ TRANSFER успешно сформирован и размещен в каталоге %s %s", ((int)resultMap.get(COUNT)) > 1 ? "Многотомный " : "", transferParams.getPath(), Boolean.valueOf(send) ? String.format("и каталоге передачи пакетов %s", dirBase) : "")), HttpStatus.OK);

    }

    /**
     * The required-parameter checks run before the action is opened, so these rejections are not
     * recorded through loggerService. Unlike createTransferArj, the bank id is resolved before the
     * folder check.
     */
    @PostMapping(value = "/archive/create", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Подготовка ARJ-архива", description = "Формирование ARJ-архива")
    public ResponseEntity<ResultInfo> createArchive(@Parameter(description = "Параметры ARJ-архива") @RequestPart("params") String json,
                                                        @Parameter(description = "Файлы для ARJ-архива") @RequestPart("files") MultipartFile[] innerFiles,
                                                        @Parameter(description = "Признак необходимости отправки ARJ-архива") @RequestPart(value = "send", required = false) String send) {
        log.info("createArchive: parameters '{}' innerFiles.length '{}' send '{}'", json, innerFiles != null ? innerFiles.length : null, send);

        ArchiveParams archiveParams = new Gson().fromJson(json, ArchiveParams.class);

        // The registration number, ITV kind and reporting date are always required. The branch
        // number is required except for ITV "pz", and the reporting period code is required only
        // for ITV "xz". For example, itvId "pz" with no branch passes these checks.
        if(archiveParams.getBankRegNum() == null) {
            return new ResponseEntity<> (new ResultInfo(false, "Отсутствует значение параметра \"Регистрационный номер\""), HttpStatus.OK);
        }
        if(archiveParams.getItvId() == null) {
            return new ResponseEntity<> (new ResultInfo(false, "Отсутствует значение параметра \"Вид ИТВ\""), HttpStatus.OK);
        }
        // getItvId was checked for null just above, so calling equals on it cannot throw here.
        if(!archiveParams.getItvId().equals("pz") && archiveParams.getBankFilNum() == null) {
            return new ResponseEntity<> (new ResultInfo(false, "Отсутствует значение параметра \"Номер филиала\"" ), HttpStatus.OK);
        }
        if(archiveParams.getRepDate() == null) {
            return new ResponseEntity<> (new ResultInfo(false, "Отсутствует значение параметра \"Отчетная дата\""), HttpStatus.OK);
        }
        if(archiveParams.getItvId().equals("xz") && archiveParams.getRepPeriodCode() == null) {
            return new ResponseEntity<> (new ResultInfo(false, "Отсутствует значение параметра \"Код отчетного периода\""), HttpStatus.OK);
        }

        String msg = String.format("Вид ИТВ %s, тип АФ %s", archiveParams.getItvId(), archiveParams.getPrefix());
        Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ARCHIVE_CREATE, msg);

        Map<String, Object> resultMap;

        // When the ITV id does not map to a FoivItv, foivItv is null, dirBase stays null and the
        // success message leaves out the packet directory.
        FoivItv foivItv = utilityProcessService.getFoivItv(archiveParams.getItvId());

        String strId;
        String dirBase = null;
        try {
            // For "pz" the branch number is forced to "0" even when one was supplied, so the
            // parseInt below gets a number and the id is built from branch 0.
            if (archiveParams.getItvId().equals("pz")) {
                archiveParams.setBankFilNum("0");
            }
            strId = BankIdUtil.strIdFromNums(Integer.parseInt(archiveParams.getBankRegNum()), Integer.parseInt(archiveParams.getBankFilNum()));
            dirBase = foivItv != null && strId != null ? profileParService.getItvAfSubDir(strId, foivItv, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE) : null;
        } catch (Exception e) {
            loggerService.logEvent(actionId, e.getMessage(), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }

        File archiveFolder = new File(archiveParams.getPath());
        // This folder check runs after the action is opened, so a missing folder is logged. Here
        // logActionEnd receives the error text instead of the action description msg.
        if (!archiveFolder.exists()) {
            String errorMessage = "Формирование АФ не может быть завершено. Не найден каталог размещения АФ";
            log.error("createArchive: {}", errorMessage);
            loggerService.logEvent(actionId, errorMessage, getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, errorMessage, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, errorMessage), HttpStatus.OK);
        }

        try {
            resultMap = transferProcessService.createArchive(archiveParams, innerFiles, Boolean.valueOf(send), dirBase, strId);
        } catch (Exception e) {
            // Only this failure path also writes the exception message to the application log
            // before recording the event.
            log.error("createArchive: {}", e.getMessage());
            loggerService.logEvent(actionId, e.getMessage(), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }

        // Only the single-archive wording appends the archive name taken from the "name" key; the
        // multi-volume wording has no name.
        loggerService.logEvent(actionId, ((int)resultMap.get(COUNT)) > 1 ? "Многотомный АФ сформирован" : "Сформирован АФ " + resultMap.get("name"), getClass().getName(), EventStates.EXECUTED);
        loggerService.logActionEnd(actionId, msg, ActionStates.EXECUTED);

        // Unlike createTransferArj, the packet directory is mentioned only when dirBase was
        // resolved and send is true.
        return new ResponseEntity<>(new ResultInfo(true, String.format("%sАФ успешно сформирован и размещен в каталоге %s %s", ((int)resultMap.get(COUNT)) > 1 ? "Многотомный " : "", archiveParams.getPath(), dirBase != null && Boolean.valueOf(send) ? String.format("и каталоге передачи пакетов %s", dirBase) : "")), HttpStatus.OK);

    }

    /**
     * strId is optional and goes straight to the service together with a fixed false flag. The
     * response body is a TransferFileInfo on success and a ResultInfo on failure, hence the
     * wildcard type. No action is logged through loggerService here.
     */
    @PostMapping(value = "/archive/move", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Размещение АФ в каталоге передачи пакетов", description = "Отправка АФ")
    public ResponseEntity<?> transferFilesForProcessing(@RequestParam(value = "strId", required = false) String strId,
                                                        @Parameter(description = "Файлы для отправки") @RequestPart("files") MultipartFile[] innerFiles) {

        // The log label says moveArchive, which matches the /archive/move path rather than the
        // method name.
        log.info("moveArchive: innerFiles.length '{}'", innerFiles != null ? innerFiles.length : null);

        TransferFileInfo transferFileInfo;
        try {
            transferFileInfo = transferProcessService.transferFilesForProcessing(strId, innerFiles, false);
        } catch (Exception e) {
            // Any exception from the service becomes a failed ResultInfo under HTTP 200, with only
            // its message kept and nothing written to the log.
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }

        return new ResponseEntity<>(transferFileInfo, HttpStatus.OK);
    }
}
