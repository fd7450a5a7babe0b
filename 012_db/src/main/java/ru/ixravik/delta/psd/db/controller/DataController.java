/*
 * Spring REST controller under /psd/service for reading form state: the list of recorded actions,
 * a data-availability check, status info over a date range, and parsing of a Key_R expression. The
 * action list reads rows from EloFinDatalRepository and uses FormLoadService to unpack each row's
 * value string. The other endpoints delegate to DataService and return its result, either directly
 * or as Gson JSON. The Key_R endpoint can add one free three-digit code to the parsed list.
 */
package ru.ixravik.delta.psd.db.controller;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.enums.ActionCode;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.exception.UserNotFoundException;
import ru.ixravik.delta.psd.db.model.ActionInfo;
import ru.ixravik.delta.psd.db.model.IActionInfo;
import ru.ixravik.delta.psd.db.repository.EloFinDatalRepository;
import ru.ixravik.delta.psd.db.service.DataService;
import ru.ixravik.delta.psd.db.service.FormLoadService;

@RestController
@PsdRestExceptionHandler
@RequestMapping(value = "/psd/service")
public class DataController {

    private static final Logger log = LoggerFactory.getLogger(DataController.class);
    @Autowired
    private DataService dataService;

    @Autowired
    private EloFinDatalRepository eloFinDatalRepository;
    @Autowired
    private FormLoadService formLoadService;

    /*
    *  Список действий для формы
    */
    @GetMapping("/form/actions")
    public ResponseEntity<?> getActionInfo(@RequestParam("code") String formcode,
                                              @RequestParam("date") String repdate,
                                              @RequestParam("bik") int repbic,
                                              @RequestParam(value = "key_r", required = false) String keyr) {
        log.info("checkFormData: code '{}' bik '{}' date '{}' key_r '{}'", formcode, repbic, repdate, keyr);
        // Each returned row carries a column code, a row code and a packed value string for the
        // form, bik and date.
        List<IActionInfo> iActionInfoList = eloFinDatalRepository.getActionInfo(formcode, repbic, DateUtil.toDate(repdate));

        List<ActionInfo> actionInfoList = new ArrayList<>();
        for (IActionInfo iActionInfo : iActionInfoList) {
            // The packed value string is split into a key/value map, and only its USER entry is
            // used, as the acting user.
            Map<String, String> map = formLoadService.parseValString(iActionInfo.getVal());
            // The column code is mapped through ActionCode.fromName to a readable description, and
            // the row code is kept as is. A column code that ActionCode does not know cannot be
            // mapped to a description.
            ActionInfo actionInfo = new ActionInfo(ActionCode.fromName(iActionInfo.getColcode()).getDescription(),
                    iActionInfo.getStrcode(), map.get("USER"));
            actionInfoList.add(actionInfo);
        }
        // The list is serialized to a JSON string by Gson and returned without the JSON headers
        // that getFormInfo sends.
        return new ResponseEntity<>(new Gson().toJson(actionInfoList), HttpStatus.OK);
    }

    /*
     * Проверка наличия данных отчётной формы
     */
    @GetMapping("/data/checkout")
    public ResponseEntity<?> checkFormData(@RequestParam("code") String formcode,
                                                 @RequestParam("date") String repdate,
                                                 @RequestParam("bik") int repbic,
                                                 @RequestParam(value = "key_r", required = false) String keyr,
                                                 @RequestParam(value = "groupcode", required = false) String groupcode
                                                 )
            throws UserNotFoundException, MetaDataNotFoundException, TransformerException,
            TemplateTransformException, MenuFileException, MenuFileNotFoundException, MenuTransformException,
            TemplateNotFoundException
    {
        log.info("checkFormData: code '{}' bik '{}' date '{}' key_r '{}' groupcode '{}'", formcode, repbic, repdate, keyr, groupcode);
        // groupcode is not part of FormReq and is passed to the availability check as a separate
        // argument.
        return new ResponseEntity<>(dataService.checkDataAvailability(new FormReq(formcode,
                DateUtil.toDate(repdate), repbic, keyr), groupcode), HttpStatus.OK);
    }

    /*
     * Информация о состоянии формы
     */
    @GetMapping("/form/{code}/statuses")
    public ResponseEntity<?>  getFormInfo(@PathVariable(name = "code") String formcode,
                                          @RequestParam(value = "startDate", defaultValue = "2020-01-01") String startDate,
                                          @RequestParam(value = "endDate", defaultValue = "2099-12-31") String endDate,
                                          @RequestParam(value = "bik", defaultValue  = "-1") int repbic,
                                          @RequestParam(value = "groupcode", required = false) String groupcode,
                                          @RequestParam(value = "key_r", required = false) String keyr,
                                          @RequestParam(value = "checkout", defaultValue = "false")  Boolean checkout
                                          )
            throws MenuFileNotFoundException, MenuFileException, MenuTransformException,
            MetaDataNotFoundException, TemplateTransformException, TemplateNotFoundException {
        log.info("getFormInfo: code '{}' startDate '{}' endDate '{}' bik '{}' groupcode '{}' checkout '{}'", formcode,  startDate, endDate, repbic, groupcode, checkout);
        // Omitted parameters fall back to the declared defaults (range 2020-01-01 to 2099-12-31,
        // bik -1, checkout false), which reach the service unchanged.
        return new ResponseEntity<>(new Gson().toJson(dataService.getFrmStatusInfoList(formcode, DateUtil.toDate(startDate),
                DateUtil.toDate(endDate), repbic,  groupcode, keyr, checkout)), HttpUtil.getJsonHeaders(), HttpStatus.OK);
    }

    /*
     * Разбор выражения Key_R; при наличии Key_R_Add к списку добавляется первый свободный трёхзначный код
     */
    @PostMapping("/keyr/parse")
    public ResponseEntity<?> getKeyrList(@RequestParam("code") String formcode,
                                          @RequestParam("date") String repdate,
                                          @RequestParam("bik") int repbic,
                                          @RequestBody String keyrExpr) throws TemplateTransformException, MetaDataNotFoundException, TemplateNotFoundException {
        log.info("getKeyrList: code '{}' bik '{}' date '{}' keyrExpr '{}'", formcode, repbic, repdate, keyrExpr);
        // The body must be a JSON object with a Key_R entry; if Key_R is missing, calling toString
        // on the null value throws before the service is called.
        Map bodyMap = new Gson().fromJson(keyrExpr, Map.class);
        Map[] keyrArray = dataService.parseKeyr(new FormReq(formcode, DateUtil.toDate(repdate), repbic, null), bodyMap.get("Key_R").toString());
        // Only the presence of Key_R_Add matters; any non-null value turns on the search for a
        // free code.
        if (bodyMap.get("Key_R_Add") != null) {
            List<String> keyrList = new ArrayList<>();
            for (Map<String, String> map : keyrArray) {
                keyrList.add(map.get("code"));
            }
            log.trace("getKeyrList: keyrList '{}'", keyrList);
            // Codes 000 to 999 are tried in order, and the first one not already in the list is
            // appended with hasValue "false". For example, with existing codes 000, 001 and 003,
            // the added code is 002. If all 1000 are taken, the loop ends and the parsed array is
            // returned unchanged.
            for (int i = 0; i < 1000; i++) {
                String addkeyr = String.format("%03d", i);
                if (!keyrList.contains(addkeyr)) {
                    Map<String, String> rowMap = new HashMap<>();
                    rowMap.put("code", addkeyr);
                    rowMap.put("name", addkeyr);
                    rowMap.put("hasValue", "false");
                    // Arrays.asList gives a fixed-size view, so the extra row is joined through a
                    // stream into a new list instead of being added to it.
                    List<Map<String, String>> keyrInfoList = Arrays.asList(keyrArray);
                    List<Map> keyraddInfoList = new ArrayList<>();
                    keyraddInfoList.add(rowMap);
                    log.trace("getKeyrList: keyrInfoList '{}' keyraddInfoList '{}'", keyrInfoList, keyraddInfoList);
                    return new ResponseEntity<>(Stream.concat(keyrInfoList.stream(), keyraddInfoList.stream()).collect(Collectors.toList()), HttpStatus.OK);
                }
            }
        }
        // Without Key_R_Add, the parsed array is returned as is and serialized by Spring rather
        // than by Gson.
        return new ResponseEntity<>(keyrArray, HttpStatus.OK);
    }


}
