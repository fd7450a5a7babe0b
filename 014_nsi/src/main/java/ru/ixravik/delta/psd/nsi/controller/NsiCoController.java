/*
 * Exposes HTTP endpoints under /nsi/co/v1 for reading delivery status and the request journal,
 * switching scheduled loading on or off, setting its interval, starting a manual load, and test
 * endpoints that list or update class descriptions. Each handler logs the call, delegates to one
 * of three injected services and wraps the result in a ResponseEntity. The control endpoints share
 * one pattern: an NsiCoException becomes HTTP 500 with the exception message as the body, and
 * success returns the plain string "ok". The controller keeps no state of its own beyond the
 * service references.
 */
package ru.ixravik.delta.psd.nsi.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.nsi.dto.CoClsDesc;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoCls;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequest;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoStatus;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;
import ru.ixravik.delta.psd.nsi.service.NsiCoControlService;
import ru.ixravik.delta.psd.nsi.service.NsiCoFileService;
import ru.ixravik.delta.psd.nsi.service.NsiCoRequestService;
import ru.ixravik.delta.psd.nsi.util.NsiCoUtil;

@RestController
@RequestMapping("/nsi/co/v1")
@Tag(
        name = "Доставка НСИ из ЦО",
        description = "Запросы конфигурирования, управления и получения информации о доставке НСИ из ЦО"
)
public class NsiCoController {

    private static final Logger log = LoggerFactory.getLogger(NsiCoController.class);

    /**
     * Serves the status, schedule-control and journal endpoints.
     */
    private final NsiCoControlService nsiCoControlService;
    private final NsiCoFileService nsiCoFileService;
    /**
     * Used only by the /test/co endpoints that list, update or fetch new class descriptions.
     */
    private final NsiCoRequestService nsiCoRequestService;

    /**
     * Spring supplies all three services through this single constructor, so no field injection is
     * needed.
     */
    NsiCoController(NsiCoControlService nsiCoControlService,
                    NsiCoFileService nsiCoFileService,
                    NsiCoRequestService nsiCoRequestService) {
        this.nsiCoControlService = nsiCoControlService;
        this.nsiCoFileService = nsiCoFileService;
        this.nsiCoRequestService = nsiCoRequestService;
    }

    @GetMapping("/status")
    @Operation(summary = "Получение текущего состояния доставки НСИ из ЦО для UI")
    public ResponseEntity<List<DeltaNsiCoStatus>> getStatus() {
        log.info("Request getStatus");

        // There is no NsiCoException handling here, so any exception from the service is left to
        // Spring's default error handling rather than turned into a 500 body.
        List<DeltaNsiCoStatus> sts = nsiCoControlService.listNsiCoStatus(true);
        log.trace("Request getStatus status: {}", sts);
        return new ResponseEntity<>(sts, HttpStatus.OK);
    }

    @PutMapping("/load/enable")
    @Operation(summary = "Разрешение доставки НСИ из ЦО по расписанию")
    public ResponseEntity<String> enableLoad() {
        log.info("Request enableLoad");

        // An NsiCoException is logged and reported as 500 with its message, and the method returns
        // before reaching the "ok" response.
        try {
            nsiCoControlService.enable();
        } catch (NsiCoException e) {
            log.error("Request enableLoad: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>("ok", HttpStatus.OK);
    }

    @PutMapping("/load/disable")
    @Operation(summary = "Запрет доставки НСИ из ЦО по расписанию")
    public ResponseEntity<String> disableLoad() {
        log.info("Request disableLoad");

        try {
            nsiCoControlService.disable();
        } catch (NsiCoException e) {
            log.error("Request disableLoad: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>("ok", HttpStatus.OK);
    }

    @PutMapping("/load/interval")
    @Operation(summary = "Установка интервала доставки НСИ из ЦО по расписанию")
    public ResponseEntity<String> setIntervalLoad(@RequestParam("hour") int hour) {
        log.info("Request setIntervalLoad: {}", hour);

        try {
            nsiCoControlService.setInterval(hour);
        } catch (NsiCoException e) {
            log.error("Request setIntervalLoad: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>("ok", HttpStatus.OK);
    }

    @PutMapping("/load/start")
    @Operation(summary = "Запуск доставки НСИ из ЦО вручную")
    public ResponseEntity<String> startLoad() {
        log.info("Request startLoad");

        try {
            // Same error mapping as enable and disable: on NsiCoException the caller sees 500 with
            // the message instead of "ok".
            nsiCoControlService.startCoGet(true);
        } catch (NsiCoException e) {
            log.error("Request startLoad: {}", e.getMessage());
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>("ok", HttpStatus.OK);
    }

    @GetMapping("/request")
    @Operation(summary = "Получение описаний запросов из журнала доставки НСИ из ЦО")
    public ResponseEntity<List<DeltaNsiCoRequest>> getRequest() {
        log.info("Request getRequest");

        List<DeltaNsiCoRequest> req = nsiCoControlService.listNsiCoRequest();
        // Only the list size is logged, not its contents.
        log.trace("Request getRequest: {}", req.size());
        return new ResponseEntity<>(req, HttpStatus.OK);
    }

    @GetMapping("/request/file")
    @Operation(summary = "Получение описаний файлов запросов доставки НСИ из ЦО")
    public ResponseEntity<List<DeltaNsiCoRequestFile>> getRequestFile() {
        log.info("Request getRequestFile");

        List<DeltaNsiCoRequestFile> files = nsiCoControlService.listNsiCoRequestFile();
        log.trace("Request getRequestFile: {}", files.size());
        return new ResponseEntity<>(files, HttpStatus.OK);
    }

    @GetMapping("/request/file/byreqts")
    @Operation(summary = "Получение описаний файлов запросов доставки НСИ из ЦО")
    public ResponseEntity<?> getRequestFileByReqTs(
            @RequestParam("reqts")
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime reqTs) {
        log.info("Request getRequestFileByReqTs: {}", DateUtil.fromLocalDateTime(reqTs, null));

        // The wildcard return type lets this method return either the file list or an error
        // string.
        List<DeltaNsiCoRequestFile> files = null;
        try {
            files = nsiCoControlService.listNsiCoRequestFileByReqTs(reqTs);
        } catch (NsiCoException e) {
            // On failure the body is the exception message, so the caller receives text rather
            // than a list.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // Reaching this line means the service call succeeded, because the catch block returns, so
        // files was assigned by the service.
        log.trace("Request getRequestFileByReqTs: {}", files.size());
        return new ResponseEntity<>(files, HttpStatus.OK);
    }

    @GetMapping("/test/co/list")
    public ResponseEntity<?> testCoList() {
        log.info("Request testCoList");

        List<CoClsDesc> clsDesc = nsiCoRequestService.listClsDesc();

        return new ResponseEntity<>(clsDesc, HttpStatus.OK);
    }

    @PutMapping("/test/co/update")
    public ResponseEntity<?> testCoUpdate(
            @RequestParam("cls") String cls,
            @RequestParam("ver") String ver,
            @RequestParam(value = "ava", required = false, defaultValue = "true") boolean ava,
            @RequestParam(value = "tit", required = false, defaultValue = "") String tit) {
        log.info("Request testCoUpdate cls/ver/ava/tit: {}/{}/{}/{}", cls, ver, ava, tit);

        // Cls must be non-blank and at most 30 characters; for example, a 31-character value is
        // returned as 400 without touching the service.
        if (cls == null || cls.isBlank() || cls.length() > 30)
            return new ResponseEntity<>("Cls invalid: " + cls, HttpStatus.BAD_REQUEST);
        // The version format is judged solely by NsiCoUtil.versionIsValid; a rejected value is
        // echoed back in the 400 body.
        if (!NsiCoUtil.versionIsValid(ver))
            return new ResponseEntity<>("Version invalid: " + ver, HttpStatus.BAD_REQUEST);

        // The service takes tit before ava, which is the reverse of the request parameter order;
        // when omitted, tit is the empty string and ava is true.
        nsiCoRequestService.updateClsDesc(cls, ver, tit, ava);

        return new ResponseEntity<>("ok", HttpStatus.OK);
    }

    @GetMapping("/test/co/list/new")
    public ResponseEntity<?> testCoListNew(
            @RequestParam(value = "from", required = false, defaultValue = "") String fromTs,
            @RequestParam(value = "upd", required = false, defaultValue = "false") boolean upd) {
        log.info("Request testCoListNew from: {}, upd: {}", fromTs, upd);

        LocalDateTime ts;
        try {
            // A blank or omitted from gives a null timestamp; otherwise it must be the compact
            // 14-digit form yyyyMMddHHmmss, and a parse error becomes 400 with the parser's
            // message.
            ts = fromTs.isBlank() ? null : DateUtil.toLocalDateTime(fromTs, "yyyyMMddHHmmss");
        } catch (DateTimeParseException e) {
            return new ResponseEntity<>("Неправильная дата: " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }

        List<CoClsDesc> clsDesc = null;
        try {
            // A null ts is passed through unchanged when no start time was supplied.
            clsDesc = nsiCoRequestService.getNewClsDesc(ts);
        } catch (NsiCoException e) {
            return new ResponseEntity<>("Ошибка получения описаний: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>(clsDesc, HttpStatus.OK);
    }

    @GetMapping("/test/co/cls")
    public ResponseEntity<List<DeltaNsiCoCls>> testCoCls() {
        log.info("Request testCoCls");

        // This endpoint has no error mapping, so any exception from the file service propagates to
        // Spring's default handling.
        List<DeltaNsiCoCls> nsiCoCls = nsiCoFileService.getNsiCoCls();

        return new ResponseEntity<>(nsiCoCls, HttpStatus.OK);
    }
}
