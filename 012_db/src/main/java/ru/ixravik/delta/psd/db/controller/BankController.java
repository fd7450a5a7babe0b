/*
 * Exposes a GET endpoint that looks up banks by a code and an optional sum through BankService and
 * returns the result serialized to JSON with Gson. Checked exceptions from the service are not
 * caught here. Because the class carries @PsdRestExceptionHandler, ControllerExceptionHandler in
 * this package turns them into HTTP error responses.
 */
package ru.ixravik.delta.psd.db.controller;

import com.google.gson.Gson;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.psd.db.exception.BanksNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.service.BankService;

@RestController
@PsdRestExceptionHandler
@RequestMapping("/psd/service/rest/v1")
public class BankController {

    private static final Logger log = LoggerFactory.getLogger(BankController.class);

    @Autowired
    private BankService bankService;

    @GetMapping("/bnk/search")
    public ResponseEntity<?> getBankList(
            @RequestParam("code") String code,
            @RequestParam(value = "summ", required = false) String summ
    ) throws TransformerException, MenuFileException, BanksNotFoundException, MenuFileNotFoundException, MenuTransformException {

        // The literal "undefined" short-circuits to an empty JSON array without calling the
        // service. Since code is a required parameter, Spring rejects a request lacking it before
        // this method runs, so equals is not reached with null.
        if (code.equals("undefined"))
            return new ResponseEntity<>("[]", HttpStatus.OK);

        // summ is null when the parameter is absent and is passed on unchanged. A fresh Gson
        // instance serializes whatever the service returns, and HttpUtil supplies the response
        // headers.
        return new ResponseEntity<>(new Gson().toJson(bankService.getBankList(code, summ)), HttpUtil.getJsonHeaders(), HttpStatus.OK);
    }

}
