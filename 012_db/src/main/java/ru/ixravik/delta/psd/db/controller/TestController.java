/*
 * Ad hoc endpoints, mostly at root-level paths, that call a repository and several services
 * directly and return their results without any processing of their own. Only getMaxBdate adds
 * logic: it looks up the latest date for a code up to a given date, then loads the LdvFinAppl row
 * by the composite key of code and that date. The other handlers parse request parameters, convert
 * dates with DateUtil and forward them, sometimes together with the raw request body, to the menu,
 * regex, CBC, NSI and user-role services. Exceptions not caught here are left to the class-level
 * @PsdRestExceptionHandler annotation and the Spring handling behind it.
 */
package ru.ixravik.delta.psd.db.controller;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.psd.db.dto.EloReq;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.entity.LdvFinApplPK;
import ru.ixravik.delta.psd.db.exception.CbcDataException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;
import ru.ixravik.delta.psd.db.service.FormLoadService;
import ru.ixravik.delta.psd.db.service.MenuService;
import ru.ixravik.delta.psd.db.service.NsiCbcLoadService;
import ru.ixravik.delta.psd.db.service.RegExService;
import ru.ixravik.delta.psd.db.service.UserRoleService;

@RestController
@PsdRestExceptionHandler
public class TestController {

    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private LdvFinApplRepository ldvFinApplRepository;
    @Autowired
    private FormLoadService formLoadService;    
    @Autowired
    private RegExService regExService;
    @Autowired
    private MenuService menuService;
    @Autowired
    private NsiCbcLoadService nsiCbcLoadService;
    @Autowired
    private UserRoleService userRoleService;
    
    /**
     * Two lookups in sequence: the repository first returns the maximum date for the code and the
     * given date, and that date then forms the LdvFinApplPK used by findById. Either step coming
     * back empty gives 400 with a message instead of 404.
     */
    @GetMapping(value = "/getmaxbdate")
    public ResponseEntity<?> getMaxBdate(@RequestParam("code") String code, 
            @RequestParam("bdate") String bdate) {
    
        log.info("getMaxBdate code date: '{}', '{}'", code, bdate);
        Date maxDate = null;
                    
        maxDate = ldvFinApplRepository.getMaxBDateByCodeAndBDate(code, DateUtil.toDate(bdate));   
        log.debug("getMaxBdate maxDate: '{}'", DateUtil.fromDate(maxDate, "yyyy-MM-dd"));
        
        if (maxDate == null) {
            log.warn("Data not present for: '{}'", bdate);
            return new ResponseEntity<>(String.format("Данных нет для даты '%s'", bdate), HttpStatus.BAD_REQUEST);
        }
            
        // Keyed by maxDate rather than the requested bdate, so the returned row may carry an
        // earlier date than the one requested.
        Optional<LdvFinAppl> ldvFinAppl = ldvFinApplRepository.findById(new LdvFinApplPK(code, maxDate));
        
        if (ldvFinAppl.isEmpty()) {
            log.error("LdvFinAppl not found: '{}', '{}'", code, DateUtil.fromDate(maxDate, "yyyy-MM-dd"));
            return new ResponseEntity<>(String.format("Данные отсутствуют для '%s' '%s'", code, bdate), HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(ldvFinAppl.get(), HttpStatus.OK);           
    }
    
    /**
     * bik is a required int, so a missing or non-numeric value is rejected by Spring before this
     * body runs. The FormReq carries only the date and bik, with null code and key, and the last
     * argument to getCbcData is null.
     */
    @PostMapping(value = "/psd/service/cbc/parse")
    public ResponseEntity<?> getCbcList(@RequestParam("bik") int repbic, 
            @RequestParam("date") String repdate,
            @RequestBody String cbcExpr, 
            @RequestParam(value = "regnom", required = false) String regnom) 
            throws CbcDataException {
    
        log.info("/cbc/parse: repbic '{}' date '{}' cbcExpr '{}'", repbic, repdate, cbcExpr);
        Gson json = new Gson();
        
        // CbcList has no getters: it is written with Gson, as in the editor data.
        return new ResponseEntity<>(json.toJson(formLoadService.getCbcData(new FormReq(null, 
                DateUtil.toDate(repdate), repbic, null), cbcExpr, regnom, null)), HttpStatus.OK);           
    }

    /**
     * The SQL text comes from the body of a GET request, and db selects the dialect passed to
     * modifySelect.
     */
    @GetMapping(value = "/getmodifsql")
    public ResponseEntity<?> getModifSql(@RequestParam("db") String db, 
            @RequestBody String query) {
    
        // POSTGRES is the fallback. The comparisons are exact and case-sensitive, so "oracle"
        // selects ORACLE but "Oracle", "pg" or "" all stay POSTGRES.
        DbType dbType = DbType.POSTGRES;
        if (db.equals("oracle")) {
            dbType = DbType.ORACLE;
        } else if (db.equals("mssql")) {
            dbType = DbType.MSSQL;
        }
        return new ResponseEntity<>(regExService.modifySelect(query, dbType), HttpStatus.OK);           
    }

    @GetMapping(value = "/getformcodelist")
    public ResponseEntity<?> getFormCodeList(@RequestParam("code") String groupCode,
            @RequestParam("name") String fieldName, 
            @RequestParam("date") String repdate) 
            throws TransformerException, MenuFileException, MenuFileNotFoundException, MenuTransformException {
        
        // Both menu lookups take a code, a field name and a report date, and they differ only in
        // the service method called.
        return new ResponseEntity<>(menuService.getCodeListFromMenu(groupCode, 
                fieldName, DateUtil.toDate(repdate)), HttpStatus.OK);           
    }

    @GetMapping(value = "/getfieldvalue")
    public ResponseEntity<?> getFieldValue(@RequestParam("code") String code,
            @RequestParam("name") String fieldName, 
            @RequestParam("date") String repdate) 
            throws TransformerException, MenuFileException, MenuFileNotFoundException, MenuTransformException {
        
        return new ResponseEntity<>(menuService.getFieldValueFromMenu(code, 
                fieldName, DateUtil.toDate(repdate)), HttpStatus.OK);           
    }

    @GetMapping(value = "/geteloactive")
    public ResponseEntity<?> getEloActive(@RequestParam("code") String code,
            @RequestParam("date") String repdate) 
            throws TransformerException, IOException, MenuFileException, MenuFileNotFoundException {
        
        return new ResponseEntity<>(formLoadService.getEloActive(new EloReq(code, DateUtil.toDate(repdate))), HttpStatus.OK);           
    }

    /**
     * These two handlers pass the same raw query body to NsiCbcLoadService. One asks for the
     * result as a map, the other as an object.
     */
    @GetMapping(value = "/getdatainmap")
    public ResponseEntity<?> getDataInMap(@RequestBody String query) 
            throws TransformerException, IOException, MenuFileException, MenuFileNotFoundException {
        
        return new ResponseEntity<>(nsiCbcLoadService.getDataInMap(query), HttpStatus.OK);           
    }

    @GetMapping(value = "/getdatainobject")
    public ResponseEntity<?> getDataInObject(@RequestBody String query) 
            throws TransformerException, IOException, MenuFileException, MenuFileNotFoundException {
        
        return new ResponseEntity<>(nsiCbcLoadService.getDataInObject(query), HttpStatus.OK);           
    }
    
    /**
     * Takes only the form code, with no date, unlike the other menu lookups.
     */
    @GetMapping(value = "/getformokud")
    public ResponseEntity<?> getFormOkud(@RequestParam("code") String code) 
            throws TransformerException, IOException, MenuFileException, MenuFileNotFoundException {
        
        return new ResponseEntity<>(menuService.getFormOkud(code), HttpStatus.OK);           
    }

    /**
     * PUT with no input; the response body is whatever removeOrgFromDb returns.
     */
    @PutMapping(value = "/removeorg")
    public ResponseEntity<?> removeOrgFromDb() {
        return new ResponseEntity<>(userRoleService.removeOrgFromDb(), HttpStatus.OK);
    }

}
