/*
 * Saves a report form's data to the database, or deletes it, and then records status, logs and
 * notifications. JSON input arrives as a string, a Reader, a ready map or an iterator of chunks.
 * It is reshaped by formLoadService.getJsonFileForSave and passed to saveDataToDb, which reads the
 * headers, checks the user's rights, calls saveChangesToDb and clears the control protocol.
 * saveChangesToDb builds three lists: whole-key deletes (LfdReq), per-row-code deletes
 * (LfdReqPartial) and insert rows (LdvFinDatal). It hands them, with a status row, to one
 * formService.jdbcUpdate call and then adjusts the statuses of related forms. The action opened by
 * logActionBegin is closed by logActionEnd on the empty-insert return, on a failure inside the
 * update block and on success.
 */
package ru.ixravik.delta.psd.db.service;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.dto.LfdReq;
import ru.ixravik.delta.psd.db.dto.LfdReqPartial;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.LdvFinDatal;
import ru.ixravik.delta.psd.db.enums.ActionCode;
import ru.ixravik.delta.psd.db.exception.AccessDeniedException;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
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
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * Spring singleton: every field is an injected collaborator, a constant or a configuration value,
 * so all per-call state lives in local variables.
 */
@Service
public class FormSaveService {

    private static final Logger log = LoggerFactory.getLogger(FormSaveService.class);

    @Autowired
    private FormService formService;
    @Autowired
    private LoggerService loggerService;
    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ConfigProperties props;

    @Autowired
    private FormLoadService formLoadService;
    @Autowired
    private MenuService menuService;
    @Autowired
    private EloOkudRepository eloOkudRepository;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private DataService dataService;
    @Autowired
    private ConfigService configService;
    @Autowired
    private CoreService coreService;
    @Autowired
    private EloFinDatalRepository eloFinDatalRepository;
    @Autowired
    private UserActionService userActionService;

    /**
     * When the property is true, each map given to the main saveFormDataFromExtFile overload is
     * first written as JSON to the temp directory by saveJsonToFile. When the property is absent
     * it defaults to false.
     */
    @Value("${parsing.result.save:false}")
    private boolean parsingResultSave;

    /**
     * Divisor for the heap log lines, e.g. 268435456 bytes used / 1048576 = 256 MB.
     */
    private static final int MEGABYTE = (1024 * 1024);
    /**
     * Menu field holding a shared group code. When present it replaces the form code when deleting
     * the control protocol, writing status rows and filling the notification's "code".
     */
    private static final String ONGROUP = "ongroup";
    /**
     * Section code of the form attributes. It is handled apart from data sections: its key_r comes
     * from the data rather than the request, it never enters keyrList, and it is skipped when
     * clearing report files.
     */
    private static final String ATTRIB2 = "$attrib$2";
    private static final String REPORT_DATE = "reportDate";

    /**
     * Сохранение отчетных данных в БД
     *
     * @param map       Ассоциированный массив данных
     * @return Количество сохраненных записей
     * @throws DataSaveException
     */
    public Integer saveDataToDb(Map<String, Map> map) throws PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException {
        // Passes a null group, so when a body is present saveChangesToDb falls back to the menu's
        // "group" field.
        return saveDataToDb(map, null);
    }

    /**
     * Сохранение отчетных данных в БД
     *
     * @param map       Ассоциированный массив данных
     * @param group     Признак совмещения данных
     * @return Количество сохраненных записей
     * @throws DataSaveException
     */
    public Integer saveDataToDb(Map<String, Map> map, String group) throws PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException {
        // Defaults remove to true, so existing rows for every collected key are deleted before the
        // new rows are inserted.
        return saveDataToDb(map, group, true);
    }

    /**
     * Сохранение отчетных данных в БД
     *
     * @param map       Ассоциированный массив данных
     * @param group     Признак совмещения данных
     * @param remove    Признак удаления обновляемых данных перед сохранением
     * @return Количество сохраненных записей
     * @throws DataSaveException
     */
    public Integer saveDataToDb(Map<String, Map> map, String group, Boolean remove) throws PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException {

        // The map must carry "headers" with "code", "reportDate", "bik" and "key_r". "remove",
        // "removePartial" and "body" are optional. A missing or non-numeric "bik" makes
        // Integer.parseInt throw NumberFormatException before any rights check.
        Map<String, String> headersMap = map.get("headers");

        FormReq formReq = FormReq.builder()
            .formCode(headersMap.get("code"))
            .repDate(DateUtil.toDate(headersMap.get(REPORT_DATE)))
            .repBic(Integer.parseInt(headersMap.get("bik")))
            .keyr(headersMap.get("key_r"))
            .group(group)
            .build();

        log.info("saveDataToDb: formReq '{}'", formReq);

        // Runs before the save starts, so a denied form code stops the call before saveChangesToDb
        // opens its action log.
        userRoleService.checkUserRights(formReq.getFormCode());

        Map<String, String> removeMap = map.get("remove");
        log.trace("saveDataToDb: removeMap '{}'", removeMap);
        Map<String, Map> removePartialMap = map.get("removePartial");
        log.trace("saveDataToDb: removePartialMap '{}'", removePartialMap);

        Map<String, Map> bodyMap = map.get("body");

        // remove is unboxed into saveChangesToDb's boolean parameter, so a null value throws
        // NullPointerException here.
        Integer cnt = saveChangesToDb(formReq, bodyMap, removeMap, removePartialMap, remove);

        // Uses the raw header strings for date and bik rather than the parsed FormReq values. For
        // a form "F1" whose menu "ongroup" is "G1", the protocol of "G1" is deleted; without that
        // field, the protocol of "F1" is deleted.
        String groupCodeValue = menuService.getFieldValueFromMenu(formReq.getFormCode(), ONGROUP, formReq.getRepDate());
        log.trace("saveDataToDb: deleteControlProtocol '{}' '{}' '{}'", new Object[] {groupCodeValue != null ? groupCodeValue : formReq.getFormCode(), headersMap.get(REPORT_DATE), headersMap.get("bik")});
        coreService.deleteControlProtocol(groupCodeValue != null ? groupCodeValue : formReq.getFormCode(), headersMap.get(REPORT_DATE), headersMap.get("bik"));
        return cnt;
    }

    /**
     * Удаление отчетных данных из БД
     *
     * @param formReq   Информация о форме
     * @return Количество удаленных записей
     * @throws DataSaveException
     */
    public Integer deleteDataFromDb(FormReq formReq) throws PersistenceException, LogActionBeginException, AccessDeniedException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException {

        log.info("saveChangesToDb: formReq '{}'", formReq);

        userRoleService.checkUserRights(formReq.getFormCode());

        // Null body and remove maps put saveChangesToDb in delete mode. The action is logged as
        // PSD_FORM_DATA_DELETE, every key of the form (and of its grouped codes) is queued for
        // deletion, and the deleted row count is returned.
        return saveChangesToDb(formReq, null, null, null);
    }

    /**
     * Сохранение отчетных данных в БД
     *
     * @param formReq   Информация о форме
     * @param bodyMap   Ассоциированный массив данных для вставки в БД
     * @param removeMap Ассоциированный массив данных для полного удаления по ключу из БД
     * @param removePartialMap Ассоциированный массив данных для частичного удаления по ключу и строчному коду из БД
     * @return Количество сохраненных или удаленных записей
     * @throws DataSaveException
     */
    public Integer saveChangesToDb(FormReq formReq, Map<String, Map> bodyMap, Map<String, String> removeMap, Map<String, Map> removePartialMap) throws PersistenceException, LogActionBeginException, AccessDeniedException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException {
        // remove is true here, so the collected delete lists are passed on to jdbcUpdate.
        return saveChangesToDb(formReq, bodyMap, removeMap, removePartialMap, true);
    }

    /**
     * Сохранение отчетных данных в БД
     *
     * @param formReq   Информация о форме
     * @param bodyMap   Ассоциированный массив данных для вставки в БД
     * @param removeMap Ассоциированный массив данных для полного удаления по ключу из БД
     * @param removePartialMap Ассоциированный массив данных для частичного удаления по ключу и строчному коду из БД
     * @param remove Признак удаления данных
     * @return Количество сохраненных или удаленных записей
     * @throws DataSaveException
     */
    public Integer saveChangesToDb(FormReq formReq, Map<String, Map> bodyMap, Map<String, String> removeMap, Map<String, Map> removePartialMap, boolean remove) throws PersistenceException, LogActionBeginException, AccessDeniedException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException {

        log.info("saveChangesToDb: formReq '{}' remove '{}'", formReq, remove);

        // Not reassigned later in the method, so the full-key collection below depends only on the
        // remove maps and the request keyr, for saves as well as deletions.
        Boolean fullRemoval = true;

        // Heap use is logged here and again after the insert rows are built, to show the memory
        // taken by the body map.
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

        log.info("saveChangesToDb. Использовано {}Мб из {}Мб", heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE);

        // The returned id ties every later logEvent and logActionEnd of this call to one action. A
        // null body selects the delete action type.
        Long actionId = loggerService.logActionBegin(bodyMap == null ? PluginActions.PSD_FORM_DATA_DELETE : PluginActions.PSD_FORM_SAVE);

        long start = System.currentTimeMillis();
        // The menu XML is read once and reused by every lookup below that accepts it.
        String fmenu = menuService.getMenuFileXml(false);
        // Requests that delete whole (section code, key_r) blocks for this bik and date.
        List<LfdReq> lfdReq = new ArrayList<>();
        // Requests that delete single row codes inside a (section code, key_r) block.
        List<LfdReqPartial> lfdReqPartial = new ArrayList<>();
        // The form's own code plus, when grouping is "yes", the codes listed in its menu.
        List<String> formCodeList = new ArrayList<>();
        // Section codes of those forms. When no remove maps are given, only body sections whose
        // code is in this list are saved.
        List<String> extFormCodeList = new ArrayList<>();
        boolean useRelatedFormCodes = false;
        String groupFlag = null;

        // Without remove maps, the delete targets are derived from the form structure. With either
        // map, deletions come only from the maps and this list stays empty.
        if (removeMap == null && removePartialMap == null) {

            // For deletion the group flag comes only from the request. For a save, a null request
            // group falls back to the menu's "group" field.
            if (bodyMap == null)
                groupFlag = formReq.getGroup();
            else
                groupFlag = formReq.getGroup() != null ? formReq.getGroup() : menuService.getFieldValueFromMenu(formReq.getFormCode(), "group", fmenu, formReq.getRepDate());
            log.info("saveChangesToDb: groupFlag '{}'", groupFlag);

            // Only the exact string "yes" enables grouping. It also turns on the related-form
            // status handling after the update.
            if (groupFlag != null && groupFlag.equals("yes")) {
                formCodeList = menuService.getCodeListFromMenu(formReq.getFormCode(), "name", formReq.getRepDate());
                log.trace("saveChangesToDb: formCodeList '{}'", formCodeList);
                useRelatedFormCodes = true;
            }

            // The own code is appended after any menu codes, so it is always processed.
            formCodeList.add(formReq.getFormCode());

            for (String code1 : formCodeList) {
                // Each key of the code map is a section code of form code1, and every one becomes
                // a delete request.
                Map<String, Map> dataMap = formLoadService.getCodeMap(new FormReq(code1, formReq.getRepDate(), formReq.getRepBic(), null));
                for (Map.Entry<String, Map> code2 : dataMap.entrySet()) {
                    extFormCodeList.add(code2.getKey());

                    // For the attribute section, key_r is the first key of its value map, so that
                    // map must not be empty or next() throws NoSuchElementException. Other
                    // sections use the request keyr, or the placeholder "$empty$" when none is
                    // given.
                    if (code2.getKey().equals(ATTRIB2)) {
                        String attrKeyr = code2.getValue().keySet().iterator().next().toString();

                        lfdReq.add(LfdReq.builder()
                            .bik(formReq.getRepBic())
                            .date_(formReq.getRepDate())
                            .code(code2.getKey())
                            .key_r(attrKeyr)
                            .build());
                    } else {
                        lfdReq.add(LfdReq.builder()
                            .bik(formReq.getRepBic())
                            .date_(formReq.getRepDate())
                            .code(code2.getKey())
                            .key_r(formReq.getKeyr() == null ? "$empty$" : formReq.getKeyr())
                            .build());
                    }
                }

                // Searches the whole accumulated list, so a request added while handling an
                // earlier code also counts.
                List<LfdReq> lfdReqList = lfdReq.stream()
                    .filter(lfd -> lfd.getCode().equals(ATTRIB2))
                    .filter(lfd -> lfd.getKey_r().equals(code1))
                    .collect(Collectors.toList());

                // Guarantees an attribute delete keyed by the form code itself. For code1 "F1"
                // with no ATTRIB2 request whose key_r is "F1", one is added with code ATTRIB2 and
                // key_r "F1".
                if (lfdReqList.isEmpty())
                    lfdReq.add(LfdReq.builder()
                        .bik(formReq.getRepBic())
                        .date_(formReq.getRepDate())
                        .code(ATTRIB2)
                        .key_r(code1)
                        .build());
            }
        } else {
            // Expected shape is section code → {key_r → list of row codes}; only the first inner
            // entry is read. {"S1": {"K1": ["010", "020"]}} gives two partial deletes, (S1, K1,
            // 010) and (S1, K1, 020).
            if (removePartialMap != null) {
                for (Map.Entry<String, Map> entry : removePartialMap.entrySet()) {
                    Map<String, ArrayList<String>> keyrMap = entry.getValue();
                    String keyr = keyrMap.keySet().iterator().next();
                    ArrayList<String> strcodeList = keyrMap.values().iterator().next();

                    for (String strcode : strcodeList) {
                        lfdReqPartial.add(LfdReqPartial.builder()
                            .bik(formReq.getRepBic())
                            .date_(formReq.getRepDate())
                            .code(entry.getKey())
                            .key_r(keyr)
                            .strcode(strcode)
                            .build());
                    }
                }
            }

            // Expected shape is section code → key_r, giving one whole-block delete per entry.
            if (removeMap != null) {
                for (Map.Entry<String, String> entry: removeMap.entrySet()) {
                    lfdReq.add(LfdReq.builder()
                        .bik(formReq.getRepBic())
                        .date_(formReq.getRepDate())
                        .code(entry.getKey())
                        .key_r(entry.getValue())
                        .build());
                }
            }
        }

        for (LfdReq req: lfdReq)
            log.debug("saveChangesToDb: lfdReq.code '{}' lfdReq.key_r '{}'", req.getCode(), req.getKey_r());

        log.debug("saveChangesToDb: formCodeList.size '{}' formCodeList '{}'", formCodeList.size(), formCodeList);
        log.debug("saveChangesToDb: extFormCodeList.size '{}' extFormCodeList '{}'", extFormCodeList.size(), extFormCodeList);

        // Only logs; the lists themselves are dropped later in the try block when remove is false.
        if (remove) {
            loggerService.logEvent(actionId, "Сформированы данные для удаления", this.getClass().getName(), EventStates.EXECUTED);
            log.info("saveChangesToDb: Сформированы данные для удаления - {}", lfdReq.size());
            log.info("saveChangesToDb: Сформированы данные для частичного удаления - {}", lfdReqPartial.size());
        }

        // Distinct non-attribute key_r values seen in the body. It may be extended with keys
        // already in the database, and is then used to delete every such key in every section.
        List<String> keyrList = new ArrayList<>();

        List<LdvFinDatal> ldvFinDatal = new ArrayList<>();

        Boolean ok = false;
        if (bodyMap != null) {
            boolean checkResult = true;
            for (Map.Entry<String, Map> code: bodyMap.entrySet()) {
                // A section is accepted when a remove map is given, or when its code belongs to
                // one of the collected forms. Other sections are skipped silently.
                if (removeMap != null || removePartialMap != null || extFormCodeList.contains(code.getKey())) {
                    ok = true;
                    checkResult = true;
                } else
                    checkResult = false;

                log.debug("saveChangesToDb: code '{}' checkResult '{}'", code.getKey(), checkResult);

                if (!checkResult)
                    continue;

                // Same map as code.getValue(); it maps key_r → row code → column → value.
                Map<String, Map> codeMap = bodyMap.get(code.getKey());

                for (Map.Entry<String, Map> key_r: codeMap.entrySet()) {
                    log.debug("saveChangesToDb: code '{}' keyr '{}' group '{}'", new Object[] {code.getKey(), key_r.getKey(), formReq.getGroup()});
                    // Attributes always pass this filter. Other blocks pass when the request names
                    // no keyr or names this one, so a segment save ignores the other segments in
                    // the body.
                    if (code.getKey().equals(ATTRIB2) || formReq.getKeyr() == null || formReq.getKeyr().equals(key_r.getKey())) {
                        // The trace line and the filter below each call getAttrKeyr. Beyond what
                        // the existing comment states, the filter also passes attributes whenever
                        // a remove map is given.
                        if (code.getKey().equals(ATTRIB2) && removeMap == null && removePartialMap == null)
                            log.trace("saveChangesToDb: formReq '{}' formLoadService.getAttrKeyr(formReq) '{}' groupFlag '{}'", new Object[] {formReq, formLoadService.getAttrKeyr(formReq), groupFlag});

                        // Атрибуты формы сохраняются только для своего ключа, если данные не совмещаются
                        if (!code.getKey().equals(ATTRIB2) || removeMap != null || removePartialMap != null || (groupFlag != null && groupFlag.equals("yes")) || (key_r.getKey().equals(formLoadService.getAttrKeyr(formReq)))) {
                            Map<String, Map> keyrMap = codeMap.get(key_r.getKey());

                            // In a plain save, every block written is also queued for deletion, so
                            // the new rows replace old ones. With remove maps, only the maps
                            // decide what is deleted.
                            if (removeMap == null && removePartialMap == null) {
                                lfdReq.add(LfdReq.builder()
                                    .bik(formReq.getRepBic())
                                    .date_(formReq.getRepDate())
                                    .code(code.getKey())
                                    .key_r(key_r.getKey())
                                    .build());
                                log.debug("saveChangesToDb: code1 '{}' key_r1 '{}'", code.getKey(), key_r.getKey());

                                // Attribute keys are kept out because keyrList is spread over the
                                // non-attribute sections below.
                                if (!code.getKey().equals(ATTRIB2) && !keyrList.contains(key_r.getKey()))
                                    keyrList.add(key_r.getKey());
                            }

                            for (Map.Entry<String, Map> strcode : keyrMap.entrySet()) {
                                Map<String, String> strcodeMap = keyrMap.get(strcode.getKey());

                                // Row codes whose value parsed as JSON null are skipped, so they
                                // produce neither a row nor an error.
                                if (strcodeMap != null) {

                                    StringBuilder valStringBuilder = new StringBuilder();

                                    // Encodes each column as "~name=value~;" in the inner map's
                                    // iteration order. {"c1": "5", "c2": "7"} becomes
                                    // "~c1=5~;~c2=7~;".
                                    for (Map.Entry<String, String> val : strcodeMap.entrySet())
                                        valStringBuilder.append("~").append(val.getKey()).append("=").append(val.getValue()).append("~;");

                                    // One database row per row code, carrying bik, date, section
                                    // code, row code, key_r and the encoded values.
                                    ldvFinDatal.add(new LdvFinDatal(formReq.getRepBic(), formReq.getRepDate(), code.getKey(), strcode.getKey(), key_r.getKey(), valStringBuilder.toString()));
                                }
                            }
                        }
                    }
                }
            }
            loggerService.logEvent(actionId, "Сформированы данные для вставки", this.getClass().getName(), EventStates.EXECUTED);
            log.info("saveChangesToDb: Сформированы данные для вставки - {}", ldvFinDatal.size());
            // Empties the caller's map. The reference stays non-null, so the later bodyMap == null
            // checks still treat the call as a save. Callers must not reuse the body map
            // afterwards.
            bodyMap.clear();
            heapUsage = memoryBean.getHeapMemoryUsage();
            log.info("saveChangesToDb. Использовано {}Мб из {}Мб", heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE);

            // A plain save with no rows ends here and returns 0. Nothing is deleted, no status is
            // written, no control data is touched by this method and no notification is sent.
            if (removeMap == null && removePartialMap == null && ldvFinDatal.isEmpty()) {
                loggerService.logActionEnd(actionId, "Данные для вставки отсутствуют", ActionStates.EXECUTED);
                return ldvFinDatal.size();
            }
        }

        log.debug("saveChangesToDb: ok '{}'", ok);

        // With no remove maps and no request keyr, every segment is replaced. Key_r values already
        // stored in the database are merged into keyrList without duplicates, and every
        // non-attribute section × key pair is queued. Sections S1, S2 and keys K1, K2 give four
        // delete requests.
        if (removeMap == null && removePartialMap == null && (bodyMap == null || fullRemoval) && formReq.getKeyr() == null) {

            for (String code: formCodeList) {
                Map<String, Map> dataMap = formLoadService.getCodeMap(new FormReq(code, formReq.getRepDate(), formReq.getRepBic(), null));
                // The attribute section is removed before getKeyrList, so attribute keys are not
                // collected as data segments.
                dataMap.remove(ATTRIB2);
                List<String> keyrList1 = dataService.getKeyrList(new FormReq(code, formReq.getRepDate(), formReq.getRepBic(), null), dataMap);
                for (String keyr: keyrList1) {
                    if (!keyrList.contains(keyr))
                        keyrList.add(keyr);
                }
            }
            log.debug("saveChangesToDb: keyrList '{}'", keyrList);

            if (!keyrList.isEmpty()) {
                for (String code: extFormCodeList) {
                    if (!code.equals(ATTRIB2))
                        for (String keyr: keyrList)
                            lfdReq.add(LfdReq.builder()
                                .bik(formReq.getRepBic())
                                .date_(formReq.getRepDate())
                                .code(code)
                                .key_r(keyr)
                                .build());
                }
            }

            if (bodyMap == null && formReq.getKeyr() != null) {
                List<LfdReq> lfdReq2 = new ArrayList<>();

                for (LfdReq req: lfdReq)
                    if (!req.getCode().equals(ATTRIB2) && !req.getKey_r().equals("$empty$"))
                        lfdReq2.add(req);

                lfdReq.clear();
                lfdReq.addAll(lfdReq2);
            }
        }

        // Resolved code for the status row and for the notification. Its control protocol is
        // cleared by saveDataToDb, not by this method.
        String groupCodeValue = menuService.getFieldValueFromMenu(formReq.getFormCode(), ONGROUP, fmenu, formReq.getRepDate());
        String code = groupCodeValue != null ? groupCodeValue : formReq.getFormCode();

        log.debug("saveChangesToDb: groupCodeValue '{}' code '{}'", groupCodeValue, code);

        List<EloFrmStatus> eloFrmStatus = new ArrayList<>();

        boolean reportIsEmpty = false;

        Integer deletedRowCount = 0;

        List<String> relatedCodeListFull = new ArrayList<>();
        List<String> relatedCodeList = new ArrayList<>();
        List<String> loadedCodeListBefore = new ArrayList<>();
        String subname = null;

        if (useRelatedFormCodes) {
            // Menu "subname" lists related forms separated by "$". "$F2$F3" splits to "", "F2",
            // "F3", and the empty and null entries are then removed.
            subname = menuService.getFieldValueFromMenu(formReq.getFormCode(), "subname", fmenu, formReq.getRepDate());

            if (subname != null) {
                relatedCodeListFull = new ArrayList<>(Arrays.asList(subname.split("\\$")));
                relatedCodeListFull.removeAll(Arrays.asList("", null));
            }

            // Each related form is mapped to its "ongroup" code, or kept as is, without
            // duplicates, so forms sharing a group are checked once.
            for (String code1: relatedCodeListFull) {
                String groupCode = menuService.getFieldValueFromMenu(code1, ONGROUP, fmenu, formReq.getRepDate());

                String relatedCode = groupCode != null ? groupCode : code1;

                if (!relatedCodeList.contains(relatedCode))
                    relatedCodeList.add(relatedCode);
            }

            log.trace("saveChangesToDb: relatedCodeList '{}'", relatedCodeList);

            // Records which related forms held data before the update. This must run before
            // jdbcUpdate, since the comparison below needs the earlier state.
            for (String relatedCode: relatedCodeList) {
                FormReq formReq1 = new FormReq(relatedCode, formReq.getRepDate(), formReq.getRepBic(), formReq.getKeyr());

                if (dataService.checkDataInDb(formReq1, formLoadService.getExtCodeMap(formReq1)))
                    loadedCodeListBefore.add(relatedCode);

                log.trace("saveChangesToDb: loadedCodeListBefore '{}'", loadedCodeListBefore);
            }
        }

        // Any exception in this block closes the action with an error and is rethrown as
        // DataSaveException, which carries only the message.
        try {
            // The status row for the resolved code, stamped with the current time, goes into the
            // same jdbcUpdate call as the data.
            eloFrmStatus.add(new EloFrmStatus(code, formReq.getRepDate(), 1, formReq.getRepBic(), 0, new Date()));

            log.info("saveChangesToDb: updating data using JdbcTemplate...");
            // With remove false, both delete lists are replaced by empty ones, so jdbcUpdate only
            // inserts. The chunked import uses this for every chunk after the first.
            if (!remove) {
                lfdReq = new ArrayList<>();
                lfdReqPartial = new ArrayList<>();
            }
            // The returned count is what a deletion returns to its caller.
            deletedRowCount = formService.jdbcUpdate(lfdReq, lfdReqPartial, ldvFinDatal, eloFrmStatus);

            if (bodyMap == null) {
                // On deletion, forms whose menu "BigDataEditor" is "true" (in any case) also have
                // their stored report files cleared for each non-attribute section, with the date
                // given as yyyy-MM-dd.
                String bigDataEditor = menuService.getFieldValueFromMenu(formReq.getFormCode(), "BigDataEditor", fmenu, formReq.getRepDate());

                log.trace("Удаление вложенных файлов для файловых форм: formReq.getFormCode() '{}' bigDataEditor '{}' extFormCodeList '{}'", formReq.getFormCode(), bigDataEditor, extFormCodeList);

                if (bigDataEditor != null && bigDataEditor.equalsIgnoreCase("true")) {
                    for (String code2 : extFormCodeList) {
                        if (!code2.equalsIgnoreCase(ATTRIB2))
                            coreService.reportFileClear(Integer.toString(formReq.getRepBic()), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), code2);
                    }
                }
            }

            FormReq formReq1 = FormReq.builder().formCode(code).repDate(formReq.getRepDate()).repBic(formReq.getRepBic()).build();

            // After a deletion, if no data remains under the resolved code, a second status row
            // for that code is written through updateFrmStatus.
            if (bodyMap == null) {
                reportIsEmpty = !dataService.checkDataInDb(formReq1, formLoadService.getExtCodeMap(formReq1));
                if (reportIsEmpty) {
                    formService.updateFrmStatus(new EloFrmStatus(code, formReq.getRepDate(), 0, formReq.getRepBic(), 6, new Date()));
                }
            }

            // Related forms that had data before first get the deletion-style status. After a
            // save, those holding data now get the saved-style status. Since that write comes
            // second, a form with data both before and after ends with the saved-style status.
            if (useRelatedFormCodes && subname != null) {
                for (String relatedCode: loadedCodeListBefore)
                    formService.updateFrmStatus(new EloFrmStatus(relatedCode, formReq.getRepDate(), 0, formReq.getRepBic(), 6, new Date()));

                if (bodyMap != null) {
                    List<String> loadedAddCodeListAfter = new ArrayList<>();

                    for (String relatedCode: relatedCodeList) {
                        FormReq formReq2 = new FormReq(relatedCode, formReq.getRepDate(), formReq.getRepBic(), formReq.getKeyr());

                        if (dataService.checkDataInDb(formReq2, formLoadService.getExtCodeMap(formReq2)))
                            loadedAddCodeListAfter.add(relatedCode);
                    }

                    log.trace("saveChangesToDb: loadedAddCodeListAfter '{}'", loadedAddCodeListAfter);

                    for (String relatedCode: loadedAddCodeListAfter)
                        formService.updateFrmStatus(new EloFrmStatus(relatedCode, formReq.getRepDate(), 1, formReq.getRepBic(), 0, new Date()));
                }
            }

            log.info("saveChangesToDb: data has been updated");
            long finish = System.currentTimeMillis();
            // Elapsed milliseconds are turned into nanoseconds of a day for formatting: 83456 ms
            // prints as 00:01:23.456. A run of 24 hours or more would make ofNanoOfDay throw.
            log.info("Подготовка и сохранение данных: {}", LocalTime.ofNanoOfDay((finish - start) * 1000000).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
        } catch (Exception e) {
            loggerService.logActionEnd(actionId, "Ошибка сохранения изменений в БД. " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new DataSaveException(e.getMessage());
        }
        loggerService.logEvent(actionId, bodyMap == null ? "Данные удалены из БД" : "Данные сохранены в БД", this.getClass().getName(), EventStates.EXECUTED);

        String info;

        // The message picks delete or save and mentions the segment when a keyr is set. It also
        // includes the OKUD code looked up for the form.
        if (bodyMap == null) {
            if (formReq.getKeyr() != null) {
                info = String.format("Данные по форме %s (внутренний код %s, сегмент %s) на дату %s КО %s удалены",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(), formReq.getKeyr(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), formReq.getRepBic());
            } else {
                info = String.format("Данные по форме %s (внутренний код %s) на дату %s КО %s удалены",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), formReq.getRepBic());
            }
        } else {
            if (formReq.getKeyr() != null) {
                info = String.format("Форма %s (внутренний код %s, сегмент %s) на дату %s КО %s сохранена",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(), formReq.getKeyr(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), formReq.getRepBic());
            } else {
                info = String.format("Форма %s (внутренний код %s) на дату %s КО %s сохранена",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), formReq.getRepBic());
            }
        }
        loggerService.logActionEnd(actionId, info, ActionStates.EXECUTED);
        // The user action is logged only after the database update succeeded.
        userActionService.logAction(formReq, bodyMap == null ? ActionCode.DATA_DELETE : ActionCode.FORM_SAVE);

        // Notification payload. key_r is null for whole-form operations, and the user name comes
        // from the current user.
        Map dataMap = new HashMap();
        dataMap.put("pluginId", props.getPluginId());
        dataMap.put("code", code);
        dataMap.put("bik", formReq.getRepBic());
        dataMap.put("date", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"));
        dataMap.put("key_r", formReq.getKeyr());

        dataMap.put("user", userRoleService.getUser().getName());

        boolean sendMessage = notificationService.sendMessage(NoticeTopic.REP_UPDATE,
            info,
            dataMap);
        log.debug("saveChangesToDb: sendMessage '{}'", sendMessage);

        // A deletion returns the rows deleted by jdbcUpdate. A save, including one driven by
        // remove maps, returns the number of rows built for insertion.
        if (bodyMap == null)
            return deletedRowCount;
        return ldvFinDatal.size();
    }

    /**
     * Загрузить данные из файла JSON
     *
     * @param formcode  Внутренний код формы
     * @param repbic    Код кредитной организации
     * @param repdate   Дата отчетности
     * @param keyr  Сегмент отчетности
     * @param rewrite   Признак замены данных в БД (false - объединение с данными в БД)
     *
     * @throws DataSaveException
     */
    public void saveFormDataFromExtFile(String formcode, int repbic, String repdate, String keyr, Boolean rewrite, String jsonIn) throws PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExternalFileLoadException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException, SectionSaveException {
        // Null, empty and "{}" input is rejected with ExternalFileLoadException naming the form's
        // OKUD. Parsing with Gson into Map.class gives nested string-keyed maps, with JSON numbers
        // as Double.
        if (jsonIn != null && !jsonIn.isEmpty() && !jsonIn.equals("{}")) {
            Map<String, Map> dataMapLdv = new Gson().fromJson(jsonIn, Map.class);
            // rewrite is unboxed into the next overload's boolean parameter, so a null value
            // throws NullPointerException.
            saveFormDataFromExtFile(formcode, repbic, repdate, keyr, dataMapLdv, null, true, rewrite);
        } else
            throw new ExternalFileLoadException(String.format("В выбранном файле отсутствуют данные по форме %s (внутренний код %s)!", eloOkudRepository.getFormOkud(formcode), formcode));
    }

    /**
     * Загрузить данные из файла JSON
     *
     * @param formcode  Внутренний код формы
     * @param repbic    Код кредитной организации
     * @param repdate   Дата отчетности
     * @param keyr      Сегмент отчетности
     * @param rewrite   Признак замены данных в БД (false - объединение с данными в БД)
     * @throws DataSaveException
     */
    public void saveFormDataFromExtFile(String formcode, int repbic, String repdate, String keyr, Boolean rewrite, Reader reader) throws PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, IOException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExternalFileLoadException, ExecutionException, InterruptedException, MenuTransformException, DataSaveException, SQLException, SectionSaveException {
        // Parse time is measured separately from the save and logged in HH:mm:ss.SSS form.
        long start = System.currentTimeMillis();
        Map<String, Map> dataMapLdv = new Gson().fromJson(reader, Map.class);
        long finish = System.currentTimeMillis();
        log.info("Преобразование JSON-строки в Мap: {}", LocalTime.ofNanoOfDay((finish - start) * 1000000).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
        // The reader is closed here once parsing returns, so the caller must not use it
        // afterwards.
        reader.close();

        saveFormDataFromExtFile(formcode, repbic, repdate, keyr, dataMapLdv, null, true, rewrite);
    }

    /**
     * Загрузить данные из файла JSON
     *
     * @param formcode  Внутренний код формы
     * @param repbic    Код кредитной организации
     * @param repdate   Дата отчетности
     * @param keyr  Сегмент отчетности
     * @param dataMapLdv    Набор данных для сохранения в БД
     *
     * @throws DataSaveException
     */
    public String saveFormDataFromExtFile(String formcode, int repbic, String repdate, String keyr, Map<String, Map> dataMapLdv) throws ExternalFileLoadException, PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException, SectionSaveException {
        // Delegates with a null group.
        return saveFormDataFromExtFile(formcode, repbic, repdate, keyr, dataMapLdv, null);
    }

    /**
     * Загрузить данные из файла JSON
     *
     * @param formcode  Внутренний код формы
     * @param repbic    Код кредитной организации
     * @param repdate   Дата отчетности
     * @param keyr      Сегмент отчетности
     * @param dataMapLdv    Набор данных для сохранения в БД
     * @param group     Признак совмещения данных
     *
     * @throws DataSaveException
     */
    public String saveFormDataFromExtFile(String formcode, int repbic, String repdate, String keyr, Map<String, Map> dataMapLdv, String group) throws ExternalFileLoadException, PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException, SectionSaveException {
        // Delegates with remove and rewrite both true: old rows are deleted and the incoming data
        // replaces what is stored.
        return saveFormDataFromExtFile(formcode, repbic, repdate, keyr, dataMapLdv, group, true, true);
    }

    /**
     * Загрузить данные из файла JSON
     *
     * @param formcode  Внутренний код формы
     * @param repbic    Код кредитной организации
     * @param repdate   Дата отчетности
     * @param keyr      Сегмент отчетности
     * @param dataMapLdv    Набор данных для сохранения в БД
     * @param group     Признак совмещения данных
     * @param remove    Признак удаления данных
     * @param rewrite   Признак замены данных в БД (false - объединение с данными в БД)
     *
     * @throws DataSaveException
     */
    public String saveFormDataFromExtFile(String formcode, int repbic, String repdate, String keyr, Map<String, Map> dataMapLdv, String group, Boolean remove, boolean rewrite) throws ExternalFileLoadException, PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException, SectionSaveException {
        // Main entry for imported data. It may dump the input, reshapes it, saves it and returns
        // the JSON object {"info": text, "rowCount": n}.
        log.info("saveFormDataFromExtFile: code '{}' bik '{}' date '{}' key_r '{}' group '{}' remove '{}'", formcode, repbic, repdate, keyr, group, remove);

        // The dump is taken before reshaping, so it holds the data exactly as passed in.
        if (parsingResultSave)
            saveJsonToFile(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr), new Gson().toJson(dataMapLdv));

        // A null or empty keyr is passed on as null, meaning the whole form.
        Map<String, Map> mapToSaveInDb = formLoadService.getJsonFileForSave(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr == null || keyr.isEmpty() ? null : keyr), dataMapLdv, rewrite);

        // The reshaped map must have the layout saveDataToDb reads: "headers", "body", and
        // optionally "remove" and "removePartial". An empty result is treated as a load failure.
        if (mapToSaveInDb.isEmpty())
            throw new ExternalFileLoadException("Не удалось сформировать набор данных для сохранения в БД");

        if (log.isTraceEnabled()) {
        }

        Integer rowCount = saveDataToDb(mapToSaveInDb, group, remove);

        Map resultMap = new HashMap<>();
        // A count of 0, such as an empty body that saved nothing, yields the "no data" text rather
        // than an error.
        resultMap.put("info", rowCount > 0 ? "Отчетные данные загружены в БД" : "Данные для загрузки отсутствуют");
        resultMap.put("rowCount", rowCount);
        log.info("saveFormDataFromExtFile: resultMap '{}'", resultMap);

        return new Gson().toJson(resultMap);
    }

    /**
     * Saves the data chunk by chunk, each reshaped with rewrite true. It returns the same JSON
     * object as the overload above, with rowCount summed over the chunks.
     */
    public String saveFormDataFromExtFile(String formcode, int repbic, String repdate, String keyr, Iterator<Map<String, Map>> iterator, String group) throws PersistenceException, LogActionBeginException, AccessDeniedException, TransformerException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuFileNotFoundException, ExecutionException, InterruptedException, MenuTransformException, TemplateNotFoundException, DataSaveException, SQLException, SectionSaveException {
        Map<String, Map> mapToSaveInDb;
        Integer rowCount = 0;
        int cnt = 1;
        while(iterator.hasNext()) {
            // Empty or null keyr is passed on as null, meaning the whole form, as in the overload
            // above.
            mapToSaveInDb = formLoadService.getJsonFileForSave(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr == null || keyr.isEmpty() ? null : keyr), iterator.next(), true);
            // Прежние данные удаляются только при сохранении первой порции
            if (!mapToSaveInDb.isEmpty())
                rowCount += saveDataToDb(mapToSaveInDb, group, cnt == 1);
            // cnt counts chunks read, not chunks saved. If the first chunk reshapes to an empty
            // map, no later chunk runs with remove true and old data stays.
            cnt ++;
        }

        Map<String, Object> resultMap = new HashMap<>();
        // With chunks yielding 100, nothing and 50 rows, rowCount is 150 and the "loaded" text is
        // chosen.
        resultMap.put("info", rowCount > 0 ? "Отчетные данные загружены в БД" : "Данные для загрузки отсутствуют");
        resultMap.put("rowCount", rowCount);
        log.info("saveFormDataFromExtFile: resultMap '{}'", resultMap);

        return new Gson().toJson(resultMap);
    }

    /**
     * Writes the dump as <code>_<bik>_<ddMMyyyy>.json in the configured temp directory. The name
     * has no key_r, so dumps of different segments for the same form, bik and date overwrite each
     * other.
     */
    private void saveJsonToFile(FormReq formReq, String json) {
        StringBuilder sb = new StringBuilder();
        sb.append(formReq.getFormCode()).append("_").append(formReq.getRepBic()).append("_").append(DateUtil.fromDate(formReq.getRepDate(), "ddMMyyyy")).append(".json");

        String fileName = sb.toString();

        try (FileOutputStream fos = new FileOutputStream(configService.getPathTemp() + File.separator + fileName)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write errors are only logged, so a failed dump never stops the import.
            log.error(e.getMessage());
        }
    }
}
