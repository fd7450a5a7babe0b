/*
 * REST handlers under /psd/service for a reporting-form editor: loading form data for editing,
 * handing out saved data sections, saving, copying between report dates, deleting, updating a load
 * status, and read-only reference lookups. Each handler turns its query parameters (date strings
 * such as 01.01.2000, BIC, report key) into a FormReq through DateUtil and passes the work to the
 * injected services. JSON bodies are parsed and produced with a new Gson per call. The fields hold
 * only injected services and the section-size setting, so no request state is shared between
 * calls. A client that gets sectioned editor data later fetches each part by code, guid and number
 * through /forms/section.
 */
package ru.ixravik.delta.psd.db.controller;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.LdvLogctrlData;
import ru.ixravik.delta.psd.db.exception.AccessDeniedException;
import ru.ixravik.delta.psd.db.exception.DataPreparedException;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
import ru.ixravik.delta.psd.db.exception.ExternalFileLoadException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.LockInfo;
import ru.ixravik.delta.psd.db.repository.LdvLogctrlDataRepository;
import ru.ixravik.delta.psd.db.service.FormLoadService;
import ru.ixravik.delta.psd.db.service.FormSaveService;
import ru.ixravik.delta.psd.db.service.FormService;
import ru.ixravik.delta.psd.db.service.LockService;
import ru.ixravik.delta.psd.db.service.MenuService;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;

/**
 * Контроллер формы.
 */
@RestController
@PsdRestExceptionHandler
@RequestMapping("/psd/service")
public class FormController {
    /**
     * One static logger for all handlers; timings and request parameters go to info, decision
     * details to trace.
     */
    private static final Logger log = LoggerFactory.getLogger(FormController.class);

    @Autowired
    private FormService formService;
    /**
     * Builds editor data sets, serves saved sections and reads the reference tables; used by most
     * of the GET handlers and by the copy.
     */
    @Autowired
    private FormLoadService formLoadService;
    /**
     * Writes parsed form data to the database, deletes it, and saves external JSON; the save
     * handlers return its row counts.
     */
    @Autowired
    private FormSaveService formSaveService;
    @Autowired
    private LdvLogctrlDataRepository ldvLogctrlDataRepository;
    @Autowired
    private ConfigService configService;
    @Autowired
    private LoggerService loggerService;
    /**
     * Reports whether a form is locked and by whom, and supplies the notification text written
     * when a view action is closed.
     */
    @Autowired
    private LockService lockService;
    /**
     * Raises AccessDeniedException when the current user lacks rights to a form code, and names
     * the current user.
     */
    @Autowired
    private UserRoleService userRoleService;
    /**
     * Clears and copies files attached to a report; the copy handler calls it once per body code.
     */
    @Autowired
    private CoreService coreService;
    @Autowired
    private MenuService menuService;


    //editor.section.size - размер секции для редактора 0 - без секционирования
    @Value("${editor.section.size:0}")
    private Integer sectionSizeProp;

    /**
     * Bytes per megabyte, used to turn heap figures into whole megabytes; e.g. 536870912 bytes
     * used / 1048576 = 512.
     */
    private final int MEGABYTE = (1024*1024);


    /**
     * Данные для редактора.
     * GET /forms/template?code=extds_ppan&date=01.01.2000&bik=55"
     * code - код отчетности
     * date - дата отчетности в формате чч.ММ.гггг
     * bik - БИК отчитывающейся кредитной организации. Данные в МЕТАДАННЫХ не используются, но обязательны.
     *
     * параметры key_r и file используются для сохранения ранее загруженного файла.
     * key_r - ключ отчета (файл меню) в поле f8405_k
     * file - путь в полном виде, используется как один из ключей при сохранении файла
     *
     * @param formcode - код отчетности
     * @param repdate - дата отчетности в формате чч.ММ.гггг
     * @param repbic - БИК отчитывающейся кредитной организации
     * @param mode - режим, для редактора
     * @param keyr - ключ отчета (файл меню) в поле f8405_k
     * @param filename - путь в полном виде, используется как один из ключей при сохранении файла
     * @param split - опция, для редактора - формировать массив данных секциями (если 0 без разбивки)
     * @param version - версия меню
     * @return набор данных для редактирования
     */
    @GetMapping("/forms/template")
    public ResponseEntity<?> getDataForEditor(@RequestParam(value="code") String formcode,
                                              @RequestParam(value="date") String repdate,
                                              @RequestParam(value="bik") int repbic,
                                              @RequestParam(value="mode", required = false) String mode,
                                              @RequestParam(value="key_r", required = false) String keyr,
                                              @RequestParam(value="file", required = false) String filename,
                                              @RequestParam(value="split", required = false) Integer split,
                                              @RequestParam(value="version", required = false) Integer version)
            throws IOException, MetaDataNotFoundException, TransformerException,
                MenuFileException, TemplateTransformException, MenuFileNotFoundException,
                MenuTransformException, SectionSaveException, LogActionBeginException, DataPreparedException {
        log.info("getDataForEditor: code '{}' bik '{}' date '{}' mode '{}' key_r '{}' split '{}' version '{}'", formcode, repbic, repdate, mode, keyr, split, version);
        // DateUtil.toDate parses the report date before anything else runs, so a badly formatted
        // date fails before the rights and lock checks.
        FormReq formReq = new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr);

        Boolean formAccess = true;
        // A rights failure does not reject the request; it only clears formAccess, and the form is
        // still returned for viewing.
        try {
            userRoleService.checkUserRights(formReq.getFormCode());
        } catch (AccessDeniedException e) {
            formAccess = false;
        }

        // The lock is checked for every request, but it only affects whether a view action is
        // logged; it does not block loading.
        LockInfo lockInfo = lockService.checkFormLock(formReq);
        log.trace("getDataForEditor: mode '{}' formAccess '{}' lockUserName '{}'", mode, formAccess, lockInfo.getUserName());

        Long actionId = null;
        // A view action is logged only for a call with no mode and only when the user cannot edit:
        // either no rights, or the form is locked by someone else. For example, mode null, rights
        // present and a lock held by the same user logs nothing; the same lock held by another
        // user starts a PSD_FORM_VIEW action.
        if ((mode == null || mode.isEmpty()) &&
                (!formAccess || (lockInfo.getLock() && !lockInfo.getUserName().equals(userRoleService.getUser().getName())))) {
            actionId = loggerService.logActionBegin(PluginActions.PSD_FORM_VIEW);
        }
        // Taken before loading so heap usage can be reported if loading runs out of memory.
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        long start = System.currentTimeMillis();
        Map<String, Map> map = new HashMap<>();
        // A split value in the request wins over editor.section.size; with neither given the size
        // is 0, which that setting's comment defines as no sectioning.
        Integer sectionSize = 0;
        //использование значения из запроса, или из пропертей
        if (split != null) {
            sectionSize = split;
        } else sectionSize = sectionSizeProp;

        try {
            // The third argument, an incoming data map, is null here; only the Descartes handler
            // passes one.
            map = formLoadService.getJsonFileForEdit(formReq, mode, null, filename, sectionSize, version);
        } catch (OutOfMemoryError e) {
            log.error(e.getMessage());
            if (actionId != null) {
                loggerService.logActionEnd(actionId, String.format("Ошибка подготовки данных для редактора. %s", e.getMessage()), ActionStates.ACTION_ERROR);
            }
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            // DataPreparedException carries the reason plus the heap figures, e.g. "(использовано
            // 900Мб из 1024Мб)".
            throw new DataPreparedException(String.format("Ошибка подготовки данных для редактора. %s", e.getMessage()) +
                    String.format(" (использовано %sМб из %sМб)",
                            (heapUsage.getUsed() / MEGABYTE),
                            (heapUsage.getMax() / MEGABYTE)));
        }

        long finish = System.currentTimeMillis();
        // The elapsed milliseconds are turned into nanoseconds of a day to print a clock-style
        // duration; 1500 ms becomes 00:00:01.500.
        log.info("Подготовка данных для редактора. Время выполнения операции: {}", LocalTime.ofNanoOfDay((finish - start)*1000000)
                .format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));

        // The whole result map is serialized in one string, so the response is held in memory in
        // full before it is sent.
        String json = new Gson().toJson(map);

        if (json == null) return new ResponseEntity("Не удалось сформировать набор данных для редактирования", HttpStatus.INTERNAL_SERVER_ERROR);

        // The view action is closed as executed only after the JSON is built; on the
        // OutOfMemoryError path it was already closed as an error.
        if (actionId != null) {
            loggerService.logActionEnd(actionId, String.format("Форма %s", lockService.getNotificationText(formReq)), ActionStates.EXECUTED);
        }

        return new ResponseEntity(json, HttpStatus.OK);
    }


    /**
     * Таблица данных для возврата из кэша по составному ключу.
     * GET /forms/section?code=extds_ppan&guid=guid&number=1
     * code - код отчетности
     * guid - guid вызова сохранения файла в кэш
     * number - номер части файла, начиная с единицы
     *
     * @param formcode - код отчетности
     * @param guid - guid вызова сохранения файла в кэш
     * @param sectionNumber - номер части файла, начиная с единицы
     * @return часть таблицы данных
     * @throws IOException
     */
    @GetMapping("/forms/section")
    public ResponseEntity<?> getSectionForEditor(@RequestParam("code") String formcode,
                                               @RequestParam("guid") String guid,
                                               @RequestParam("number") Integer sectionNumber) throws IOException, SectionNotFoundException {
        log.info("getSectionForEditor: code '{}' guid '{}' sectionNumber '{}'", formcode, guid, sectionNumber);
        StringBuilder fileName = new StringBuilder();
        // The section file name is formcode_guid_number.json; e.g. code extds_ppan, guid abc,
        // number 2 gives extds_ppan_abc_2.json.
        fileName.append(formcode).append("_").append(guid).append("_").append(sectionNumber);
        fileName.append(".json");

        //имя файла секции не должно содержать элементов пути
        String sectionFileName = fileName.toString();
        // File.getName keeps only the last path element, so any separator in code or guid changes
        // the name; e.g. code "x/../y" gives "x/../y_abc_1.json", whose name is "y_abc_1.json",
        // and the request is rejected with 400.
        if (!new File(sectionFileName).getName().equals(sectionFileName)) {
            log.error("getSectionForEditor: некорректное имя секции '{}'", sectionFileName);
            return new ResponseEntity("Некорректное имя секции", HttpStatus.BAD_REQUEST);
        }

        // The name is passed to the service as a bare file name; a missing section surfaces as the
        // declared SectionNotFoundException.
        return new ResponseEntity(formLoadService.getDataSection(sectionFileName), HttpStatus.OK);
    }

    /**
     * Сохранение данных в формате МЕТАДАННЫХ ОС+ДВ.
     * POST /data/save
     *
     * @return код возврата
     * @throws MetaDataNotFoundException
     * @throws MenuFileException
     * @throws TemplateTransformException
     * @throws LogActionBeginException
     * @throws AccessDeniedException
     */
    @PostMapping("/data/save")
    public ResponseEntity<?> saveFormDataFromEditor(@RequestBody String json)
            throws MetaDataNotFoundException,
            MenuFileException,
            TemplateTransformException,
            LogActionBeginException,
            AccessDeniedException,
            TransformerException,
            IOException,
            MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException,
            DataSaveException, SQLException {
        //данные обязательны
        Map formData = new Gson().fromJson(json, Map.class);

        Integer rowCount = formSaveService.saveDataToDb(formData);

        log.trace("saveFormDataFromEditor: rowCount '{}'", rowCount);

        // Reply with a fixed ok message plus the row count reported by the save.
        Map map = new HashMap();
        map.put("ok", "Data was refreshed successfully");
        map.put("rowCount", rowCount);

        return new ResponseEntity(new Gson().toJson(map), HttpStatus.OK);
    }

    /**
     * Копирование данных из даты в дату
     * POST /data/copy?code=extds_ppan&date=01.01.2023&bik=350&key_r=19055&date2=01.02.2023&rewrite=true
     * @param formcode
     * @param repdate
     * @param date2
     * @param repbic
     * @return
     * @throws MetaDataNotFoundException
     * @throws MenuFileException
     * @throws TemplateTransformException
     * @throws LogActionBeginException
     * @throws AccessDeniedException
     */
    @PostMapping(value = "/data/copy")
    public ResponseEntity<?> copyFormDataToAnotherDate(@RequestParam(value = "code") String formcode,
                                                       @RequestParam(value = "date") String repdate,
                                                       @RequestParam(value = "bik") int repbic,
                                                       @RequestParam(value = "key_r", required = false) String keyr,
                                                       @RequestParam(value = "date2") String date2,
                                                       @RequestParam(value = "rewrite", defaultValue = "true") Boolean rewrite,
                                                       @RequestParam(value="version", required = false) Integer version

    ) throws MetaDataNotFoundException, TemplateTransformException, LogActionBeginException, AccessDeniedException,
            MenuFileException, TransformerException, IOException, MenuFileNotFoundException, ExecutionException,
            InterruptedException, MenuTransformException, DataSaveException, SQLException, SectionSaveException {
        log.info("copyFormDataToAnotherDate: code '{}' bik '{}' date '{}' key_r '{}' date2 '{}' rewrite '{}'", formcode, repbic, repdate, keyr, date2, rewrite);

        // The source date's data is loaded with mode "nometa" and no filename or section size, so
        // it arrives as one unsectioned map.
        Map<String, Map> dataMap = formLoadService.getJsonFileForEdit(
                new FormReq(formcode,  DateUtil.toDate(repdate), repbic, keyr),
                "nometa", null, null, null, version);
        // An empty map means the source date has nothing to copy; the result is 400 and nothing is
        // written.
        if (dataMap.isEmpty()) {
            return new ResponseEntity("В запросе отсутствуют отчетные данные!", HttpStatus.BAD_REQUEST);
        }

        // Only the "data" part of the loaded map is re-keyed for the target date (date2); rewrite
        // is passed on so the save service decides whether existing rows at the target date are
        // replaced.
        Map<String, Map> mapToSaveInDb = formLoadService.getJsonFileForSave(
                new FormReq(formcode,  DateUtil.toDate(date2), repbic, keyr), dataMap.get("data"), rewrite);

        List<String> formCodeList = new ArrayList();
        // The BigDataEditor menu field is read for the source date; only the text "true" in any
        // letter case marks the form as having attached files.
        String bigDataEditor = menuService.getFieldValueFromMenu(formcode, "BigDataEditor", DateUtil.toDate(repdate));
        if (bigDataEditor != null && bigDataEditor.equalsIgnoreCase("true")) { //признак большой таблицы
            // Keys of the "body" part name the attached file sets to copy; a missing body leaves
            // the list empty and no files are copied.
            Map<String, Map> bodyMap = mapToSaveInDb.get("body");
            if (bodyMap != null) {
                for (Map.Entry<String, Map> code : bodyMap.entrySet()) {
                    formCodeList.add(code.getKey());
                }
            }
        }

        // Checked after the body scan; an empty save map has no body, so the list is empty at this
        // point anyway.
        if (mapToSaveInDb.isEmpty()) return new ResponseEntity("Не удалось сформировать набор данных для сохранения в БД", HttpStatus.INTERNAL_SERVER_ERROR);

        // The database rows are written before any file copying, so a later file error returns 400
        // with the rows for date2 already saved.
        formSaveService.saveDataToDb(mapToSaveInDb);

        log.trace("Копирование вложенных файлов для файловых форм: formReq.getFormCode() '{}' bigDataEditor '{}' formCodeList '{}'", formcode, bigDataEditor, formCodeList);

        for (String code: formCodeList) {
            // These two codes are skipped in the file copy; every other body code is copied.
            if (!code.equalsIgnoreCase("$attrib$2") &&
                    !code.equalsIgnoreCase("FO_BH1")) {
                try {
                    // Target files are cleared before copying so date2 holds only the source
                    // date's files. The BIC is passed as text, and the same BIC and code are used
                    // on both sides, so only the date differs.
                    coreService.reportFileClear(Integer.toString(repbic), date2, code);
                    coreService.reportFileCopy(Integer.toString(repbic), repdate, code, Integer.toString(repbic), date2, code);
                } catch (Exception e) {
                    String errMsg = String.format("Ошибка при копировании вложенных файлов. %s", e.getMessage());
                    log.error(errMsg);
                    return new ResponseEntity(errMsg, HttpStatus.BAD_REQUEST);
                }
            }
        }

        // Built as a literal string, not with Gson, matching the reply of the other save handler.
        return new ResponseEntity("{\"ok\": \"Data was saved successfully\"}", HttpStatus.OK);

    }

    /**
     * Редактирование статуса способа загрузки данных
     * PUT /form/status
     *
     * @return код возврата
     */
    @PutMapping("/form/status")
    public ResponseEntity<?> updateFormStatus(@RequestBody String jsonString) {
        log.info("updateFormStatus: body '{}'", jsonString);

        // Body fields map onto EloFrmStatus by Gson's field names; fields absent from the body
        // stay at their defaults.
        EloFrmStatus eloFrmStatus = new Gson().fromJson(jsonString, EloFrmStatus.class);
        // The post status and change date are always set by the server, overriding any values sent
        // in the body.
        eloFrmStatus.setPoststatus(0);
        eloFrmStatus.setMdate(new java.util.Date());
        formService.updateFrmStatus(eloFrmStatus);

        return new ResponseEntity("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
    }

    /**
     * Удаление табличных данных отчета и записи на дату.
     * DELETE /form/delete?code=extds_ppan&date=01.01.2023&bik=350&key_r=19055
     * @param formcode
     * @param repdate
     * @param repbic
     * @return
     * @throws MetaDataNotFoundException
     * @throws MenuFileException
     * @throws TemplateTransformException
     * @throws LogActionBeginException
     * @throws AccessDeniedException
     * @throws InterruptedException
     * @throws MenuFileNotFoundException
     * @throws IOException
     * @throws TransformerException
     * @throws ExecutionException
     * @throws MenuTransformException
     * @throws DataSaveException
     */
    @DeleteMapping("/form/delete")
    public ResponseEntity<?> deleteFormData(@RequestParam(value = "code") String formcode,
                                            @RequestParam(value = "date") String repdate,
                                            @RequestParam(value = "bik") int repbic,
                                            @RequestParam(value = "key_r", required = false) String keyr,
                                            @RequestParam(value = "group", required = false) String group
    ) throws MetaDataNotFoundException, MenuFileException, TemplateTransformException, LogActionBeginException, AccessDeniedException,
            TransformerException, IOException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException,
            DataSaveException {
        log.info("deleteFormData: code '{}' bik '{}' date '{}' key_r '{}' rewrite '{}' group '{}'", formcode, repbic, repdate, keyr, group);
        // Group is the fifth FormReq value here, a constructor the other handlers do not use; the
        // service reports how many rows it removed.
        Integer rowCount = formSaveService.deleteDataFromDb(new FormReq(formcode,  DateUtil.toDate(repdate), repbic, keyr, group));

        Map resultMap = new HashMap();
        // The message depends only on the count; e.g. 0 gives "Данные для удаления отсутствуют",
        // 12 gives "Отчетные данные удалены из БД".
        resultMap.put("info", rowCount > 0 ? "Отчетные данные удалены из БД" : "Данные для удаления отсутствуют");
        resultMap.put("rowCount", rowCount);
        log.info("deleteFormData: resultMap '{}'", resultMap);

        return new ResponseEntity(new Gson().toJson(resultMap), HttpStatus.OK);
    }

    /**
     * Сохранение данных в формате МЕТАДАННЫХ ОС+ДВ.
     * POST /form/save?code=extds_zrsk&date=01.01.2023&bik=350&key_r=19055
     * @return код возврата
     * @throws MetaDataNotFoundException
     * @throws MenuFileException
     * @throws TemplateTransformException
     * @throws LogActionBeginException
     * @throws AccessDeniedException
     * @throws TransformerException
     * @throws IOException
     * @throws MenuFileNotFoundException
     * @throws ExternalFileLoadException
     * @throws ExecutionException
     * @throws InterruptedException
     * @throws MenuTransformException
     * @throws DataSaveException
     * @throws SQLException
     */

    @PostMapping("/form/save")
    public ResponseEntity<?> saveFormDataFromExtFile(@RequestParam(value = "code") String formcode,
                                                     @RequestParam(value = "date") String repdate,
                                                     @RequestParam(value = "bik") int repbic,
                                                     @RequestParam(value = "key_r", required = false) String keyr,
                                                     @RequestParam(value = "rewrite") Boolean rewrite,
                                                     @RequestBody String jsonIn) throws MetaDataNotFoundException,
            MenuFileException,
            TemplateTransformException,
            LogActionBeginException,
            AccessDeniedException,
            TransformerException,
            IOException,
            MenuFileNotFoundException,
            ExternalFileLoadException,
            ExecutionException,
            InterruptedException,
            MenuTransformException,
            DataSaveException, SQLException, SectionSaveException {
        log.info("saveFormDataFromExtFile: code '{}' bik '{}' date '{}' key_r '{}'  rewrite '{}'", formcode, repbic, repdate, keyr, rewrite);

        // The raw body text is handed over unparsed; the service parses it, applies rewrite and
        // throws on failure, so this handler only returns success.
        formSaveService.saveFormDataFromExtFile(formcode, repbic, repdate, keyr, rewrite, jsonIn);
        return new ResponseEntity("{\"ok\": \"Data was saved successfully\"}", HttpStatus.OK);
    }

    /**
     * "Заглушка" для обмена данными с системой Декарт
     * POST /data/template?code=extds_ppan&date=01.01.2000&bik=55
     * набор данных на входе - тот же, что отдается в запросе /forms/template
     * набор данных на выходе
     * - данные для редактора
     *
     * @param formcode
     * @param repbic
     * @param repdate
     * @param jsonIn
     * @return
     * @throws MetaDataNotFoundException
     * @throws MenuFileException
     * @throws TemplateTransformException
     * @throws IOException
     * @throws TransformerException
     * @throws MenuFileNotFoundException
     * @throws MenuTransformException
     */
    @PostMapping("/data/template")
    public ResponseEntity<?> getJsonFileForDescartes(@RequestParam(value="code") String formcode,
                                                     @RequestParam(value="date") String repdate,
                                                     @RequestParam(value="bik") int repbic,
                                                     @RequestBody String jsonIn,
                                                     @RequestParam(value="version", required = false) Integer version)
            throws MetaDataNotFoundException,
            MenuFileException,
            TemplateTransformException,
            IOException,
            TransformerException,
            MenuFileNotFoundException, MenuTransformException, SectionSaveException {
        log.info("getJsonFileForDescartes: code '{}' bik '{}' date '{}'", formcode, repbic, repdate);

        // Unlike the editor handler, the request body is parsed and passed as the incoming data
        // map, with no mode, filename or section size; no rights, lock or view logging is done on
        // this path.
        String json = new Gson().toJson(formLoadService.getJsonFileForEdit(new FormReq(formcode, DateUtil.toDate(repdate), repbic, null),
                null,
                new Gson().fromJson(jsonIn, Map.class), null, null, version)
        );
        if (json == null) return new ResponseEntity("Не удалось сформировать набор данных для редактирования", HttpStatus.INTERNAL_SERVER_ERROR);

        return new ResponseEntity(json, HttpStatus.OK);
    }

    /**
     * Таблица данных из таблицы logctrl.
     * GET /data/logctrl?ccode=extds_pbal&calculate=0&date=01.01.2000
     * ccode - код отчетности
     * calculate - тип контроля
     * date - дата отчетности
     * @return таблица logctrl в формате Json
     */
    @GetMapping("/data/logctrl")
    public ResponseEntity<?> getCtrlData(@RequestParam(value="ccode") String code,
                                         @RequestParam(value="calculate", required = false) Integer calculate,
                                         @RequestParam(value="date") String repdate) {
        log.info("getCtrlData: ccode '{}' calculate '{}' date '{}'", code, calculate, repdate);
        // The repository query takes the code, the control type and the date; calculate is
        // optional and is passed on as null when absent. The list is returned as is for Spring to
        // serialize.
        List<LdvLogctrlData> lld = ldvLogctrlDataRepository.getByCcodeAndCalculateAndDeactivateAndBdateOrderByScode(code, calculate, DateUtil.toDate(repdate));
        return new ResponseEntity(lld, HttpStatus.OK);
    }


    /**
     * Таблица данных из LDV_FINL_DATAL.
     * /data/findatal?code=extds_ppan&date=01.01.2000&bik=55
     * code - код отчетности
     * date - дата отчетности в формате чч.ММ.гггг
     * bik - БИК отчитывающейся кредитной организации. Данные в МЕТАДАННЫХ не используются, но обязательны.
     * key_r - ключ отчета (файл меню) в поле f8405_k
     * @return таблица LDV_FINL_DATAL в формате Json
     */
    @GetMapping("/data/findatal")
    public ResponseEntity<?> getFinlDatal(@RequestParam(value="code") String formcode,
                                         @RequestParam(value="date") String repdate,
                                         @RequestParam(value="bik", required = false) Integer repbic,
                                         @RequestParam(value="key_r", required = false) String keyr,
                                          @RequestParam(value="size", required = false) Integer size) {
        log.info("getFinlDatal: code '{}' bik '{}' date '{}' key_r '{}'", formcode, repbic, repdate, keyr);
        // A missing BIC becomes 0, since FormReq takes an int; size is optional and passed on as
        // null when absent.
        Map<String, Map> strcodeMap = formLoadService.getDataFromLdvFinlDatal(new FormReq(formcode,  DateUtil.toDate(repdate), repbic == null ? 0 : repbic, keyr), size);

        return new ResponseEntity(strcodeMap, HttpStatus.OK);
    }

    /**
     * Таблица данных из SVSPR_APR.
     * /data/svsprapr&date=01.01.2000
     * date - дата отчетности в формате чч.ММ.гггг
     * @return таблица SVSPR_APR в формате Json
     */
    @GetMapping("/data/svsprapr")
    public ResponseEntity<?> getSvsprApr(@RequestParam(value="date") String repdate) {
        log.info("getSvsprApr: date '{}'", repdate);
        // Only the date is needed; the service's result is returned as is.
        return new ResponseEntity(formLoadService.getInfoFromSvsprApr(DateUtil.toDate(repdate)), HttpStatus.OK);
    }

    /**
     * Таблица данных из FIN_STRING.
     * /data/finstring&code=101&date=01.01.2000
     * code - код макета
     * date - дата отчетности в формате чч.ММ.гггг
     * @return таблица FIN_STRING в формате Json
     */
    @GetMapping("/data/finstring")
    public ResponseEntity<?> getFinString(@RequestParam(value="code") String formcode,
                                          @RequestParam(value="date") String repdate) {
        log.info("getFinString: code '{}' date '{}'", formcode, repdate);
        return new ResponseEntity(formLoadService.getInfoFromFinString(formcode, DateUtil.toDate(repdate)), HttpStatus.OK);
    }

    /**
     * Loads a JSON file from the configured load directory and saves it like /form/save, returning
     * 500 with one generic message on any failure.
     */
    @PostMapping(value = "/form/save/json")
    public ResponseEntity<?> saveFormDataFromJson(@RequestParam(value = "code") String formcode,
                                                    @RequestParam(value = "date") String repdate,
                                                    @RequestParam(value = "bik") int repbic,
                                                    @RequestParam(value = "key_r", required = false) String keyr,
                                                    @RequestParam(value = "rewrite") Boolean rewrite,
                                                    @RequestParam(value = "filename") String filename){
        log.info("saveFormDataFromJson: code '{}' bik '{}' date '{}' key_r '{}' rewrite '{}' filename '{}'", formcode, repbic, repdate, keyr, rewrite, filename);
        // The file name from the request is joined to the load directory; it may contain
        // subfolders, which the check below limits.
        File file = new File(configService.getPathDataLoad() + File.separator + filename);
        //имя файла не должно выводить за пределы каталога загрузки
        try {
            // The canonical base ends with a separator, so a sibling folder whose name starts the
            // same does not pass; e.g. base /data/load/ rejects /data/load2/a.json, and
            // "../a.json" resolves outside and is rejected.
            String baseDir = new File(configService.getPathDataLoad()).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(baseDir)) {
                log.error("Ошибка при сохранении данных: {}", filename);
                return new ResponseEntity("{\"ok\": \"Ошибка при сохранении данных\"}", HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            log.error("Ошибка при сохранении данных: {}", e.getMessage());
            return new ResponseEntity("{\"ok\": \"Ошибка при сохранении данных\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        long start = System.currentTimeMillis();
        // The file is read as UTF-8 and the reader is closed by try-with-resources even when the
        // save throws.
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)){
            formSaveService.saveFormDataFromExtFile(formcode, repbic, repdate, keyr, rewrite, reader);
        } catch (Exception e){
            log.error("Ошибка при сохранении данных: {}", e.getMessage());
            return new ResponseEntity("{\"ok\": \"Ошибка при сохранении данных\"}", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // The timing covers only reading and saving the file, not the path check; it is logged in
        // the same clock format as the editor load.
        long finish = System.currentTimeMillis();
        log.info("Общее время обработки: {}", LocalTime.ofNanoOfDay((finish - start)*1000000).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
        return new ResponseEntity("{\"ok\": \"Data was saved successfully\"}", HttpStatus.OK);
    }
}
