/*
 * Answers questions about stored report data for a form code, a repBic value and a report date:
 * whether any rows exist, which status the form has, and which keyR values are offered and already
 * used. checkDataAvailability builds one DataCheckInfo from several sources: the code map from
 * FormLoadService, the menu's group flag, checkDataInDb, the status table, the user's access and
 * the lock state. getFrmStatusInfoList repeats that check for each status date when checkout is
 * set. parseKeyr turns a keyR expression into a query or dictionary lookup and marks each returned
 * code against the keyR values getKeyrList finds in the data table. The class keeps no state
 * besides its injected collaborators.
 */
package ru.ixravik.delta.psd.db.service;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.NoResultException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.CbcReq;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.EloFrmStatus;
import ru.ixravik.delta.psd.db.entity.LdvFinString;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.CbcTypes;
import ru.ixravik.delta.psd.db.model.DataCheckInfo;
import ru.ixravik.delta.psd.db.model.FormAccessItem;
import ru.ixravik.delta.psd.db.model.FormStatusInfo;
import ru.ixravik.delta.psd.db.model.FormStatusItem;
import ru.ixravik.delta.psd.db.repository.EloFrmStatusRepository;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinDatalRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinStringRepository;

@Service
public class DataService {
    private static final Logger log = LoggerFactory.getLogger(DataService.class);

    @Autowired
    private FormService formService;

    @Autowired
    private FormLoadService formLoadService;
    @Autowired
    private LdvFinDatalRepository ldvFinDatalRepository;
    @Autowired
    private LdvFinStringRepository ldvFinStringRepository;
    @Autowired
    private EloFrmStatusRepository eloFrmStatusRepository;
    @Autowired
    private EloOkudRepository eloOkudRepository;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private LockService lockService;
    @Autowired
    private MenuService menuService;
    @Autowired
    private RegExService regExService;

    @Autowired
    private NsiCbcLoadService nsiCbcLoadService;

    /**
     * String flags and map keys used in the row maps parseKeyr returns; DATE_TIME_FMT formats
     * elapsed timings for trace logs.
     */
    private static final String FALSE = "false";
    private static final String TRUE = "true";
    /**
     * Data code that checkDataInDb and parseKeyr handle apart from ordinary form codes; in
     * checkDataInDb the first key of its inner map is used as a keyR value.
     */
    private static final String ATTRIB2 = "$attrib$2";
    private static final String VALID_ATTR = "valid";
    private static final String HAS_VALUE_ATTR = "hasValue";
    private static final String STRCODE = "strcode";
    private static final String DATE_TIME_FMT = "HH:mm:ss.SSS";

    public DataCheckInfo checkDataAvailability(FormReq formReq, String groupcode) throws MenuFileNotFoundException, MenuFileException, MetaDataNotFoundException, TemplateTransformException, MenuTransformException, TemplateNotFoundException {
        // The returned map is changed below: group member codes may be added here, and
        // checkDataInDb may remove the ATTRIB2 entry, so both changes land in whatever map
        // getCodeMap returns.
        Map<String, Map> dataMap = formLoadService.getCodeMap(formReq);

        log.trace("checkDataAvailability: dataMap1 '{}'", dataMap);

        String groupFlag = null;
        String fmenu = null;
        // The menu is read only when no group code is given; with a group code, groupFlag stays
        // null and no member codes are added.
        if (groupcode == null) {
            long start = System.currentTimeMillis();
            fmenu = menuService.getMenuFileXml(false);
            long finish = System.currentTimeMillis();
            log.trace("Обработка файла меню: {}", LocalTime.ofNanoOfDay((finish - start) * 1000000).format(DateTimeFormatter.ofPattern(DATE_TIME_FMT)));
            groupFlag = menuService.getFieldValueFromMenu(formReq.getFormCode(), "group", fmenu, formReq.getRepDate());
        }
        // For a group form, each member form code listed in the menu gets an empty entry, so
        // checkDataInDb also counts rows stored under member codes; an existing entry with the
        // same code is replaced by an empty map.
        if (groupFlag != null && groupFlag.equals("yes")) {
            List<String> formCodeList = menuService.getCodeListFromMenu(formReq.getFormCode(), "name", formReq.getRepDate(), fmenu);
            log.debug("checkDataAvailability: formCodeList.size '{}' formCodeList '{}'", formCodeList.size(), formCodeList);
            for (String code : formCodeList) {
                dataMap.put(code, new HashMap<>());
            }
            log.trace("checkDataAvailability: dataMap2 '{}'", dataMap);
        }
        FormAccessItem formAccessItem = userRoleService.checkFormAccess(formReq.getFormCode());
        DataCheckInfo dataCheckInfo;

        // With a group code, status comes from the group's own status record for the same repDate,
        // repBic and keyr, and falls back to the form's own status only when the group has none.
        if (groupcode != null) {
            Integer frmstatus = getFrmStatus(FormReq.builder().formCode(groupcode).repDate(formReq.getRepDate()).
                    repBic(formReq.getRepBic()).keyr(formReq.getKeyr()).build());
            dataCheckInfo = DataCheckInfo.builder().
                    result(checkDataInDb(formReq, dataMap)).
                    status(frmstatus != null ? frmstatus : getFrmStatus(formReq)).
                    access(formAccessItem.getAccess()).
                    send(formAccessItem.getSend()).
                    lockInfo(lockService.checkFormLock(formReq)).build();

        } else {
            dataCheckInfo = DataCheckInfo.builder().
                    result(checkDataInDb(formReq, dataMap)).
                    status(getFrmStatus(formReq)).
                    access(formAccessItem.getAccess()).
                    send(formAccessItem.getSend()).
                    lockInfo(lockService.checkFormLock(formReq)).build();
        }
        log.info("checkDataAvailability: dataCheckInfo '{}'", dataCheckInfo);
        return dataCheckInfo;
    }


    /**
     * Returns true at the first positive count and false when every count is zero or dataMap is
     * empty. Entries are tried in map iteration order, and the caller's map loses its ATTRIB2
     * entry when keyr is set and is not "$empty$".
     */
    public boolean checkDataInDb(FormReq formReq, Map<String, Map> dataMap) throws NoResultException {
        log.info("checkDataInDb: formReq '{}' dataMap '{}'", formReq.toString(), dataMap);
        Long count;
        if ((formReq.getKeyr() != null) && (!formReq.getKeyr().equals("$empty$"))) {
            dataMap.remove(ATTRIB2);
        }
        for (Map.Entry<String, Map> code : dataMap.entrySet()) {
            // For the ATTRIB2 entry the first key of its inner map is the keyR, so that inner map
            // must hold at least one key or next() throws NoSuchElementException.
            if (code.getKey().equals(ATTRIB2)) {
                log.trace("checkDataInDb: $attrib$2.keyr '{}'", code.getValue().keySet().iterator().next());
                count = ldvFinDatalRepository.countByBikAndDateAndCodeAndKeyR(formReq.getRepBic(), formReq.getRepDate(), ATTRIB2, code.getValue().keySet().iterator().next().toString());
                if (count > 0L) {
                    return true;
                }
                // Every other code in the map, except the one equal to that first key, is then
                // tried as a keyR under code ATTRIB2; e.g. with entries ATTRIB2->{A}, A and B,
                // only keyR B is counted here.
                for (Map.Entry<String, Map> pril : dataMap.entrySet()) {
                    if (!pril.getKey().equals(ATTRIB2)) {
                        if (!pril.getKey().equals(code.getValue().keySet().iterator().next().toString())) {
                            count = ldvFinDatalRepository.countByBikAndDateAndCodeAndKeyR(formReq.getRepBic(), formReq.getRepDate(), ATTRIB2, pril.getKey());
                            if (count > 0L) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                // A non-null keyr, "$empty$" included, narrows the count to that keyR; null counts
                // every keyR of the code.
                if (formReq.getKeyr() != null) {
                    count = ldvFinDatalRepository.countByBikAndDateAndCodeAndKeyR(formReq.getRepBic(), formReq.getRepDate(), code.getKey(), formReq.getKeyr());
                } else {
                    count = ldvFinDatalRepository.countByBikAndDateAndCode(formReq.getRepBic(), formReq.getRepDate(), code.getKey());
                }
            }
            // After the ATTRIB2 branch, count holds the last count taken there, which was already
            // zero, so this check does not change the result.
            log.trace("checkDataInDb: pril '{}' rows '{}'", code.getKey(), count);
            if (count > 0L) {
                return true;
            }

        }
        return false;
    }

    /**
     * Takes the first record returned for formCode, repBic and repDate; keyr is not part of the
     * lookup. Returns null when none exists, which checkDataAvailability uses to pick its
     * fallback.
     */
    public Integer getFrmStatus(FormReq formReq) {
        log.trace("getFrmStatus: formReq '{}'", formReq.toString());
        List<EloFrmStatus> efs = eloFrmStatusRepository.findByFrmnameAndBikAndTdate(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate());
        if (efs.isEmpty()) {
            return null;
        } else {
            return efs.get(0).getFrmstatus();
        }
    }

    /**
     * Same lookup with keyr null; the date string is parsed by DateUtil.toDate, which decides the
     * accepted format.
     */
    public Integer getFrmStatus(String code, int bic, String date) {
        return getFrmStatus(new FormReq(code, DateUtil.toDate(date), bic, null));
    }

    /* KEYR:
        $main$;<запрос> - запрос к основной БД
        <словарь> - словарь из LDV_FIN_STRING
        <select ...> - запрос к НСИ
     */
    public Map[] parseKeyr(FormReq formReq, String keyrExpr) throws TemplateNotFoundException, TemplateTransformException, MetaDataNotFoundException {
        // Returns one map per code with keys code, name, hasValue and valid. Codes come from the
        // source the expression selects, and hasValue is "true" when the code already appears as a
        // keyR in the data table; keyR values found in the data but missing from the source are
        // appended last with valid "false".
        log.info("parseKeyr: formReq '{}' keyrExpr '{}'", formReq.toString(), keyrExpr);
        CbcReq cbcReq;
        // StringUtils.split drops empty tokens, so "$main$;;q" still yields two parts.
        String[] parts = StringUtils.split(keyrExpr, ";");
        log.debug("parseKeyr: parts '{}' parts.length '{}'", Arrays.asList(parts), parts.length);
        // Replacement order matters: %more% and %less% must become > and < before every remaining
        // % turns into :, e.g. "v %more% %d" becomes "v > :d".
        if ((parts.length == 2) && (parts[0].equals("$main$"))) {
            parts[parts.length - 1] = parts[parts.length - 1].replace("\\'", "'");
            parts[parts.length - 1] = parts[parts.length - 1].replace("%more%", ">").replace("%less%", "<");
            parts[parts.length - 1] = parts[parts.length - 1].replace("%", ":");
            // Repeated strcode or key_r columns get aliases s1/s2 and k1/k2 so the select list has
            // distinct column names.
            parts[parts.length - 1] = parts[parts.length - 1].replace("strcode, strcode", "strcode s1, strcode s2");
            parts[parts.length - 1] = parts[parts.length - 1].replace("key_r, key_r", "key_r k1, key_r k2");
            cbcReq = CbcReq.builder().
                    cbcType(CbcTypes.MAIN_QUERY).
                    dbQuery(parts[parts.length - 1]).
                    build();
        } else if (parts.length == 1) {
            // A single part without the word select, in any letter case, is taken as a dictionary
            // name read from LdvFinString, with name shown and strcode stored.
            if (!StringUtils.containsIgnoreCase(parts[0], "select")) {
                cbcReq = CbcReq.builder().
                        cbcType(CbcTypes.MAIN_LDV_FIN_STRING).
                        dictName(parts[0]).
                        displayField("name").
                        storeField("strcode").
                        build();
            } else {
                cbcReq = CbcReq.builder().
                        cbcType(CbcTypes.EXTERNAL_NSI_QUERY).
                        dbQuery(parts[0]).
                        build();
            }
        } else {
            // Any other part count, zero included, gives UNKNOWN; then no source rows are read and
            // only the data keyR values are returned, all with valid "false".
            cbcReq = CbcReq.builder().cbcType(CbcTypes.UNKNOWN).build();
        }
        log.info("parseKeyr: cbcReq '{}'", cbcReq.toString());
        List<Map<String, String>> keyrInfoList = new ArrayList<>();
        Map<String, Map> dataMap = formLoadService.getCodeMap(formReq);
        // ATTRIB2 is dropped so its rows add no keyR values; keyr is set null in the request,
        // though getKeyrList does not read it.
        dataMap.remove(ATTRIB2);
        List<String> keyrList = getKeyrList(new FormReq(formReq.getFormCode(), formReq.getRepDate(), formReq.getRepBic(),
                null), dataMap);
        log.debug("parseKeyr: keyrList '{}' cbcType() '{}'", keyrList, cbcReq.getCbcType());
        if (cbcReq.getCbcType().equals(CbcTypes.MAIN_QUERY)) {
            // The query first passes through RegExService.modifySelect for the PSD kind; each row
            // is read as a code in column 0, trimmed, and a name in column 1.
            List<Object[]> listResults = formService.getDataForKeyrOrCbc(formReq.getRepBic(), formReq.getRepDate(), regExService.modifySelect(cbcReq.getDbQuery(), RegExService.DbKind.PSD));
            log.debug("parseKeyr: keyrCount '{}'", listResults.size());
            for (Object[] row : listResults) {
                Map<String, String> rowMap = new HashMap<>();
                rowMap.put("code", row[0].toString().trim());
                rowMap.put("name", row[1].toString());
                rowMap.put(HAS_VALUE_ATTR, keyrList.contains(rowMap.get("code")) ? TRUE : FALSE);
                rowMap.put(VALID_ATTR, TRUE);
                keyrInfoList.add(rowMap);
            }

        } else if (cbcReq.getCbcType().equals(CbcTypes.MAIN_LDV_FIN_STRING)) {
            List<LdvFinString> lfs = ldvFinStringRepository.getByCodeAndNameNotAndBdate(cbcReq.getDictName(), "$empty$", formReq.getRepDate());
            log.debug("parseKeyr: keyrCount '{}'", lfs.size());
            for (LdvFinString row : lfs) {
                Map<String, String> rowMap = new HashMap<>();
                rowMap.put("code", row.getStrcode());
                rowMap.put("name", row.getName());
                rowMap.put(HAS_VALUE_ATTR, keyrList.contains(row.getStrcode()) ? TRUE : FALSE);
                rowMap.put(VALID_ATTR, TRUE);
                keyrInfoList.add(rowMap);
            }
        } else if (cbcReq.getCbcType().equals(CbcTypes.EXTERNAL_NSI_QUERY)) {
            // %date becomes a JDBC date escape {d 'yyyy-MM-dd'} before the generic % to : step,
            // which would otherwise turn it into :date; unlike the $main$ branch, no column
            // aliases are added.
            String dbQuery = cbcReq.getDbQuery().replace("%date",
                    String.format("{d '%s'}", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd")));
            dbQuery = dbQuery.replace("\\'", "'").replace("%more%", ">").replace("%less%", "<").replace("%", ":");
            List<Map<String, Object>> listResults2 = nsiCbcLoadService.getDataInMap(formReq.getRepDate(), regExService.modifySelect(dbQuery, RegExService.DbKind.NSI));

            log.debug("parseKeyr: keyrCount2 '{}'", listResults2.size());
            for (Map<String, Object> row : listResults2) {
                Map<String, String> rowMap = new HashMap<>();
                // NSI rows must carry strcode and name keys; a missing key makes toString() throw
                // NullPointerException.
                rowMap.put("code", row.get(STRCODE).toString());
                rowMap.put("name", row.get("name").toString());
                rowMap.put(HAS_VALUE_ATTR, keyrList.contains(row.get(STRCODE).toString()) ? TRUE : FALSE);
                rowMap.put(VALID_ATTR, TRUE);
                keyrInfoList.add(rowMap);
            }
        }
        // Codes already present in the source are removed from keyrList; getKeyrList returns
        // distinct values, so one remove per code is enough.
        for (Map<String, String> entry : keyrInfoList) {
            if (keyrList.contains(entry.get("code"))) {
                keyrList.remove(entry.get("code"));
            }
        }
        // What remains are keyR values found in the data but absent from the source; e.g. data {A,
        // X} and source {A, B} add X with name X, hasValue true and valid false.
        for (String keyr : keyrList) {
            Map<String, String> rowMap = new HashMap<>();
            rowMap.put("code", keyr);
            rowMap.put("name", keyr);
            rowMap.put(HAS_VALUE_ATTR, TRUE);
            rowMap.put(VALID_ATTR, FALSE);
            keyrInfoList.add(rowMap);
        }
        return keyrInfoList.toArray(new Map[0]);
    }

    /**
     * Collects the distinct keyR values stored for each code in dataMap at repBic and repDate. One
     * repository query runs per entry, and duplicates across codes are merged through a HashSet,
     * so the order of the result is unspecified.
     */
    public List<String> getKeyrList(FormReq formReq, Map<String, Map> dataMap) throws NoResultException {
        log.debug("getKeyrList: formReq '{}' dataMap '{}'", formReq.toString(), dataMap);
        List<String> resultList = new ArrayList<>();
        for (Map.Entry<String, Map> code : dataMap.entrySet()) {
            List<String> codeList = ldvFinDatalRepository.getDistinctKeyRByBikAndCodeAndDate(formReq.getRepBic(), code.getKey(), formReq.getRepDate());
            resultList.addAll(codeList);
        }
        Set<String> set = new HashSet<>();
        set.addAll(resultList);
        return new ArrayList<>(set);
    }

    /**
     * Builds one FormStatusInfo per repBic value that has status records for groupcode, or for
     * formcode when groupcode is null, between startDate and endDate; repbic -1 means every repBic
     * found in that range.
     */
    public List<FormStatusInfo> getFrmStatusInfoList(String formcode, Date startDate, Date endDate, int repbic, String groupcode, String keyr, boolean checkout) throws MenuFileNotFoundException, TemplateNotFoundException, MenuTransformException, MetaDataNotFoundException, TemplateTransformException, MenuFileException {
        List<FormStatusInfo> fsiList = new ArrayList<>();
        List<Integer> bikList = new ArrayList<>();

        String code = groupcode != null ? groupcode : formcode;
        long start1 = System.currentTimeMillis();
        long start2 = start1;
        long finish2 = start1;

        if (repbic == -1) {
            bikList = eloFrmStatusRepository.getDistinctBikByCodeAndTdate(code, startDate, endDate);
        } else {
            bikList.add(repbic);
        }

        if (!bikList.isEmpty()) {
            start2 = System.currentTimeMillis();
            // Access is checked once, for formcode rather than the group code, and reused for
            // every repBic; this check's duration is the second timing logged.
            FormAccessItem formAccessItem = userRoleService.checkFormAccess(formcode);
            finish2 = System.currentTimeMillis();
            for (Integer bik : bikList) {
                // Records come ordered by tdate, so items follow date order.
                List<EloFrmStatus> efs = eloFrmStatusRepository.findByFrmnameAndBikAndTdateBetweenOrderByTdate(code, bik, startDate, endDate);
                if (!efs.isEmpty()) {
                    ArrayList<FormStatusItem> itemsArrayList = new ArrayList<>();
                    boolean empty = true;
                    for (EloFrmStatus element : efs) {
                        empty = false;
                        // Without checkout the data flag is null. With checkout, each date runs a
                        // full checkDataAvailability with the same keyr and groupcode, repeating
                        // the code map, status, access and lock lookups for every date.
                        if (!checkout) {
                            itemsArrayList.add(new FormStatusItem(element.getTdate(), element.getFrmstatus(), element.getPoststatus(), null));
                        } else {
                            itemsArrayList.add(new FormStatusItem(element.getTdate(), element.getFrmstatus(), element.getPoststatus(),
                                    checkDataAvailability(new FormReq(formcode, element.getTdate(), bik, keyr), groupcode).getResult()));
                        }
                    }
                    if (!empty) {
                        FormStatusItem[] itemsArray = itemsArrayList.stream().toArray(FormStatusItem[]::new);
                        fsiList.add(new FormStatusInfo(efs.get(0).getBik(), formAccessItem.getAccess(), formAccessItem.getSend(), itemsArray));
                    }
                }
            }
        }
        long finish1 = System.currentTimeMillis();
        // Elapsed milliseconds are shown as HH:mm:ss.SSS by treating them as a time of day;
        // duration1 covers the whole call.
        log.trace("getFrmStatusInfoList: duration1 '{}' duration2 '{}'", LocalTime.ofNanoOfDay((finish1 - start1) * 1000000).format(DateTimeFormatter.ofPattern(DATE_TIME_FMT)),
                LocalTime.ofNanoOfDay((finish2 - start2) * 1000000).format(DateTimeFormatter.ofPattern(DATE_TIME_FMT)));
        return fsiList;
    }
}
