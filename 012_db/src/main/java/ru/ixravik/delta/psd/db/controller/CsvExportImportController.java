/*
 * Spring REST controller under /psd/service that moves report form data between the database and
 * downloadable files, and serves format descriptions of those files. The export endpoint builds a
 * file name and has CsvExportService produce the data stream. It may replace that name with one
 * from the template lookup, and for non-psd exports it deletes the file of that name in the
 * configured temp directory. The import endpoint checks the upload's extension and hands its bytes
 * to CsvImportService. It then either persists the parsed map through FormSaveService or returns
 * the map as JSON. The description endpoints (txt, docx, zip) only differ in how the service
 * builds the stream and in the file name and content type they send. No request state is kept
 * between calls; only the injected services are shared.
 */
package ru.ixravik.delta.psd.db.controller;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.core.services.TemplateFileName;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.exception.AccessDeniedException;
import ru.ixravik.delta.psd.db.exception.DataFileLoadException;
import ru.ixravik.delta.psd.db.exception.DataFileLoadWarning;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
import ru.ixravik.delta.psd.db.exception.DataUploadException;
import ru.ixravik.delta.psd.db.exception.ExternalFileLoadException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.repository.EloFinDatalRepository;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.service.CsvExportService;
import ru.ixravik.delta.psd.db.service.CsvImportService;
import ru.ixravik.delta.psd.db.service.FormSaveService;
import ru.ixravik.delta.psd.db.service.UserActionService;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;

@RestController
@PsdRestExceptionHandler
@RequestMapping(value = "/psd/service")
public class CsvExportImportController {

    private static final Logger log = LoggerFactory.getLogger(CsvExportImportController.class);

    @Autowired
    private CsvExportService csvExportService;
    /**
     * Source of the value after the leading "F" in every generated download name; getFormOkud is
     * called with the form code on each request.
     */
    @Autowired
    private EloOkudRepository eloOkudRepository;
    @Autowired
    private CsvImportService csvImportService;
    @Autowired
    private FormSaveService formSaveService;
    @Autowired
    private CoreService coreService;
    @Autowired
    private ConfigService configService;
    @Autowired
    private EloFinDatalRepository eloFinDatalRepository;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private UserActionService userActionService;

    /*
    * Получение данных в CSV из БД, шаблон
    */
    @GetMapping("/data/export/csv")
    public ResponseEntity<Resource> exportToCSV(@RequestParam("code") String formcode,
                                                @RequestParam("date") String repdate,
                                                @RequestParam("bik") int repbic,
                                                @RequestParam(value = "key_r", required = false) String keyr,
                                                @RequestParam(value = "psd", defaultValue = "false") Boolean psd,
                                                @RequestParam(value = "menupath", required = false) String menupath)
            throws MenuFileNotFoundException, MetaDataNotFoundException, TemplateTransformException,
            MenuFileException, DataUploadException, MenuTransformException, LogActionBeginException,
            SectionSaveException
    {
        log.info("exportToCSV: code '{}' bik '{}' date '{}' key_r '{}' rewrite '{}' psd '{}' menupath '{}'", formcode, repbic, repdate, keyr, psd, menupath);
        // A new SimpleDateFormat is made per request because SimpleDateFormat is not thread-safe
        // and the controller is a shared singleton; the resulting 14-digit stamp makes non-psd and
        // description file names differ between downloads.
        DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateTime = dateFormatter.format(new Date());
        StringBuilder fileName = new StringBuilder();
            // Two name shapes: with psd=false it is F<okud>_<bik>_<yyyyMMddHHmmss>.delta, for
            // example F<okud>_44525000_<stamp>.delta; with psd=true it is
            // F<okud>_<formcode>_<report date as yyyyMMdd>.txt, so the psd name is repeatable for
            // the same form and date.
            fileName.append("F")
                    .append(eloOkudRepository.getFormOkud(formcode))
                    .append("_")
                    .append(psd ? formcode : repbic)
                    .append("_")
                    .append(psd ? DateUtil.fromDate(DateUtil.toDate(repdate), "yyyyMMdd") : currentDateTime)
                    .append(psd ? ".txt" : ".delta");

        InputStreamResource resource = null;
        try {
            // The last FormReq argument is "no" only when menupath splits on commas into more than
            // one element, otherwise null. For example "a,b" gives 2 elements and so "no"; "a"
            // gives null; "a," also gives null, because String.split drops trailing empty strings
            // and leaves 1 element. The same fileName is given to the service, and the template
            // lookup and deletion below rely on it.
            resource = new InputStreamResource(csvExportService.exportToCSV(
                    new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr, (menupath != null) && (Arrays.asList(menupath.split(",")).size() > 1) ? "no" : null), psd, fileName.toString()));
        } catch (IOException e) {
            // I/O failures while producing the export surface as DataUploadException with the
            // original message, which the class-level PSD exception handler then turns into a
            // response.
            throw new DataUploadException(e.getMessage());
        }
        String templateName = null;
        // Path of the file named fileName inside the configured temp directory. It is given to the
        // template-name lookup and removed below when psd is false.
        File dataFile = new File(configService.getPathTemp() + File.separator + fileName);
        try {
            // Any failure of the template lookup is only logged as a warning; templateName then
            // stays null, and the generated fileName is used for both the log line and the
            // download name.
            templateName = coreService.getFileNameTemplate(formcode, DateUtil.fromDate(DateUtil.toDate(repdate), "yyyy-MM-dd"), Integer.toString(repbic), dataFile, TemplateFileName.DELTA);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        log.info("Выгрузка в CSV. Имя файла: {}", templateName != null ? templateName : fileName.toString());

        // Only delta (non-psd) exports remove the temp file; psd exports leave the .txt file in
        // the temp directory.
        if (!psd) {
            try {
                Files.delete(dataFile.toPath());
            } catch (IOException e) {
               // A failed deletion is logged and does not stop the download from being returned.
               log.error("Не удалось удалить файл: " + e.getMessage());
            }
        }

        // getFileName() strips any directory part from the template result so only the bare name
        // reaches the client. Passing UTF-8 lets the builder encode non-ASCII names in the header.
        ContentDisposition contentDisposition = ContentDisposition
                .builder("attachment")
                .filename((templateName != null ? Paths.get(templateName).getFileName().toString() : fileName.toString()), StandardCharsets.UTF_8)
                .build();

        // The content type is text/csv for both .delta and .txt downloads.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                .contentType(MediaType.parseMediaType("text/csv"))
                .body(resource);
    }

    /*
     * Загрузка данных из CSV в БД, шаблон
     */
    @PostMapping("/data/import/csv")
    public ResponseEntity<String> importFromCSV(HttpServletRequest request,
                                                @RequestParam("code") String code,
                                                @RequestParam("date") String date,
                                                @RequestParam("bik") int bik,
                                                @RequestParam("data") MultipartFile file,
                                                @RequestParam(value = "key_r", required = false) String keyr,
                                                @RequestParam(value = "save", defaultValue = "false") Boolean save,
                                                @RequestParam(value = "group", required = false) String group)
            throws DataFileLoadException, AccessDeniedException,
            MenuFileException, InterruptedException, MenuFileNotFoundException, TemplateTransformException,
            LogActionBeginException, TransformerException, ExternalFileLoadException, MetaDataNotFoundException,
            MenuTransformException, TemplateNotFoundException, ExecutionException, DataSaveException,
            SQLException, SectionSaveException
    {
        // Start time for the total-duration log line, which is written only on the save branch.
        long start = System.currentTimeMillis();
        if (file == null) {
            log.error("Файл не передан");
            return new ResponseEntity<>("Файл не передан", HttpStatus.BAD_REQUEST);
        }
        String fileName = file.getOriginalFilename();
        // The extension check is case-sensitive, so "report.DELTA" is rejected with 400 just like
        // any non-delta file, and nothing is parsed.
        if (!fileName.endsWith(".delta")) {
            log.error("Некорректный формат файла");
            return new ResponseEntity<>("Поддерживаются только файлы в формате DELTA", HttpStatus.BAD_REQUEST);
        }

        // The date here is parsed with an explicit yyyy-MM-dd pattern, unlike the export, which
        // uses the one-argument DateUtil.toDate.
        FormReq formReq = new FormReq(code, DateUtil.toDate(date, "yyyy-MM-dd"), bik, keyr, group);
        Map<String, Map> codeMap;
        try {
            // The import service returns a map of sections; only its "data" entry, keyed by code,
            // is used afterwards, both for saving and for the JSON reply.
            Map<String, Map> result = csvImportService.importFromCSV(formReq, file.getBytes(), false, false, request);
            codeMap = result.get("data");
        } catch (IOException e) {
            throw new DataFileLoadException(String.format("Ошибка при чтении файла %s", e.getMessage()));
        } catch ( DataFileLoadWarning e) {
            log.warn(e.getMessage());
            Map resultMap = new HashMap();
            resultMap.put("info", "Отмена операции пользователем");
            resultMap.put("rowCount", 0);
            return new ResponseEntity<>(new Gson().toJson(resultMap), HttpUtil.getJsonHeaders(), HttpStatus.OK);
        }
        // Saving reuses the values already in formReq, with the report date formatted back to
        // yyyy-MM-dd, an empty string as the fourth argument, and the optional group; the
        // service's string result is returned as the body unchanged.
        if (save) {
            String result = formSaveService.saveFormDataFromExtFile(formReq.getFormCode(),
                    formReq.getRepBic(), DateUtil.fromDate(formReq.getRepDate(),"yyyy-MM-dd"),
                    "", codeMap, formReq.getGroup());

            long finish = System.currentTimeMillis();
            // The elapsed milliseconds are multiplied by 1,000,000 to get nanoseconds and shown as
            // a time of day. For example, 83,456 ms becomes 00:01:23.456. A duration of 24 hours
            // or more would make ofNanoOfDay throw.
            log.info("Загрузка из CSV. Общее время загрузки: {}", LocalTime.ofNanoOfDay((finish - start) * 1000000)
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));

            return new ResponseEntity<>(result, HttpUtil.getJsonHeaders(), HttpStatus.OK);
        } else {
            // Without save=true, the parsed code map is only returned as JSON for preview, and no
            // save call is made.
            return new ResponseEntity<>(new Gson().toJson(codeMap), HttpUtil.getJsonHeaders(), HttpStatus.OK);
        }

    }

    /*
     * Получение даты из CSV
     */
    @PostMapping("/data/csv/repdate")
    public ResponseEntity<String> getRepDate(@RequestParam("code") String code,
                                             @RequestParam("date") String date,
                                             @RequestParam("bik") int bik,
                                             @RequestParam("data") MultipartFile file)
            throws IOException, LogActionBeginException, MenuTransformException, ExternalFileLoadException,
            InterruptedException, MenuFileException, SQLException, TransformerException, TemplateTransformException,
            ExecutionException, DataFileLoadException, MetaDataNotFoundException, DataSaveException,
            AccessDeniedException, MenuFileNotFoundException
    {
        // Only code, date and bik matter for reading the report date; key_r and group are passed
        // as null.
        FormReq formReq = new FormReq(code, DateUtil.toDate(date, "yyyy-MM-dd"), bik, null, null);
        Map<String, Object> map = new HashMap<>();
        // Every exception from reading or parsing is caught and reported as status=false with its
        // message, so this endpoint always answers HTTP 200 and the client must check "status".
        try {
            String result = csvImportService.getRepDateFromCSV(formReq, file.getBytes());
            map.put("status", true);
            map.put("text", result);
        } catch (Exception e) {
            map.put("status", false);
            map.put("text", e.getMessage());
        }
        return new ResponseEntity<>(new Gson().toJson(map), HttpUtil.getJsonHeaders(), HttpStatus.OK);
    }

    /*
     * Получение  описания формата данных
     */
    @GetMapping("/format/desc")
    public ResponseEntity<Resource> makeFormatDesc(@RequestParam("code") String formcode,
                                                @RequestParam("date") String repdate,
                                                @RequestParam(value = "bik", required = false) Integer repbic,
                                                @RequestParam(value = "key_r", required = false) String keyr)
            throws MenuFileNotFoundException, TransformerException, IOException, MetaDataNotFoundException,
            TemplateTransformException, MenuFileException, DataUploadException
    {

        // bik is optional here and becomes 0 when absent; the service writes the plain-text
        // description of the form's data format.
        InputStreamResource resource = new InputStreamResource(csvExportService.writeFormatDescToTxt(
                new FormReq(formcode, DateUtil.toDate(repdate), repbic == null ? 0 : repbic, keyr)));
        DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateTime = dateFormatter.format(new Date());
        StringBuilder fileName = new StringBuilder();
        // The name is F<okud>_<yyyyMMddHHmmss>.desc, without bik or report date.
        fileName.append("F")
                .append(eloOkudRepository.getFormOkud(formcode))
                .append("_")
                .append(currentDateTime)
                .append(".desc");

        // The filename is placed into the header by plain concatenation, not through
        // ContentDisposition, so non-ASCII characters are not encoded.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName.toString() + "\"")
                .contentType(MediaType.parseMediaType("text/csv"))
                .body(resource);
    }

    /*
     * Получение  описания формата данных DOC
     */
    @GetMapping("/format/desc/doc")
    public ResponseEntity<Resource> makeDocFormatDesc(@RequestParam("code") String formcode,
                                                   @RequestParam("date") String repdate,
                                                   @RequestParam(value = "bik", required = false) Integer repbic,
                                                   @RequestParam(value = "key_r", required = false) String keyr)
            throws MenuFileNotFoundException, TransformerException, MetaDataNotFoundException,
            TemplateTransformException, MenuFileException,
            DataUploadException
    {

        InputStreamResource resource = new InputStreamResource(csvExportService.writeFormatDescToDoc(
                new FormReq(formcode, DateUtil.toDate(repdate), repbic == null ? 0 : repbic, keyr)));
        DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateTime = dateFormatter.format(new Date());
        StringBuilder fileName = new StringBuilder();
        // Unlike the .desc name, this one embeds the date parameter exactly as the client sent it,
        // for example F<okud>_<date>_<stamp>.docx.
        fileName.append("F")
                .append(eloOkudRepository.getFormOkud(formcode))
                .append("_")
                .append(repdate)
                .append("_")
                .append(currentDateTime)
                .append(".docx");

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                .body(resource);
    }

   /*
     *  Описание формата данных для списка форм из БД
     */
    @PostMapping("/format/desc/zip")
    public ResponseEntity<Resource> makeZipArchiveDesc (@RequestParam(value = "date", required = false) String repdate,
                                                        @RequestBody String selectedReports
                                                          )
            throws MenuFileNotFoundException, TransformerException, IOException, MetaDataNotFoundException,
            TemplateTransformException, MenuFileException, DataUploadException {


        // The raw request body with the selected reports is handed to the service unparsed; the
        // service returns the zip stream, and IOException is rewrapped as DataUploadException.
        InputStreamResource resource = null;
        try {

            resource = new InputStreamResource(csvExportService
                    .uploadDescFromDb(selectedReports, DateUtil.toDate(repdate)));
        } catch (IOException e) {
            throw new DataUploadException(e.getMessage());
        }

        DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateTime = dateFormatter.format(new Date());
        StringBuilder fileName = new StringBuilder();
        // A fixed prefix gives format_delta_<yyyyMMddHHmmss>.zip regardless of which forms were
        // selected.
        fileName.append("format")
                .append("_")
                .append("delta")
                .append("_")
                .append(currentDateTime)
                .append(".zip");

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .contentType(MediaType.parseMediaType("application/zip"))
                .body(resource);

    }

}
