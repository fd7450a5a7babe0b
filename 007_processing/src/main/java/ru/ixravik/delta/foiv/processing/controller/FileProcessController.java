/*
 * Exposes two archive actions, re-sending named files and downloading one file, both delegating
 * the actual work to `FileProcessService`. Any exception from the service is caught and turned
 * into a `ResultInfo` with a false flag and the exception message, still under HTTP 200, so
 * callers must read the body's flag rather than the status code to detect failure.
 */
package ru.ixravik.delta.foiv.processing.controller;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.processing.model.ResultInfo;
import ru.ixravik.delta.foiv.processing.service.FileProcessService;

@RestController
@RequestMapping(path = "/foiv/service/rest/process")
@Tag(name = "Обработчик", description = "Методы обработки архивных файлов")
public class FileProcessController {

    private static final Logger log = LoggerFactory.getLogger(FileProcessController.class);

    @Autowired
    private FileProcessService fileProcessService;

    /**
     * Spring binds `fileNameList` from repeated or comma-separated request parameters; the whole
     * list goes to the service in one call.
     */
    @PostMapping(path = "/archive/resend")
    public ResponseEntity<ResultInfo> resendFiles(@RequestParam("fileNameList") List<String> fileNameList) {
        log.info("resendFiles: fileNameList '{}'", fileNameList);
        try {
            fileProcessService.resendFiles(fileNameList);
        } catch (Exception e) {
            // Failure is reported in the body with status 200 rather than an error status.
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }
        return new ResponseEntity<>(new ResultInfo(true, "Запрос на повторную отправку успешно инициирован"),
                HttpStatus.OK);
    }

    /**
     * Declared as `ResponseEntity<?>` because the body is either the file bytes or a `ResultInfo`
     * error object.
     */
    @GetMapping(value = "/archive/download")
    public ResponseEntity<?> downloadFiles(@RequestParam("fileName") String fileName) throws UnsupportedEncodingException {
        log.info("downloadFiles: fileName '{}'", fileName);
        byte[] out;
        try {
            // The single name is wrapped in a one-element list to fit the service's list-based
            // signature.
            out = fileProcessService.downloadFiles(Arrays.asList(fileName));
        } catch (Exception e) {
            return new ResponseEntity<>(new ResultInfo(false, e.getMessage()), HttpStatus.OK);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        // The file name is URL-encoded as UTF-8 for the header, so a space arrives as '+' and
        // non-ASCII characters as percent escapes.
        responseHeaders.add("content-disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
        // The content type is set to application/msword whatever file is actually returned.
        responseHeaders.add("Content-Type", "application/msword");
        return new ResponseEntity<>(out, responseHeaders, HttpStatus.OK);
    }
}
