/*
 * Maps form lock operations under /psd/service onto LockService: each form-specific call builds a
 * FormReq from the form code, the report date parsed by DateUtil, the integer bik and an optional
 * key_r. Mutating calls wrap the service result in a small JSON-shaped string under the key ok,
 * while the check and list calls return the service result directly for Spring to serialize.
 * Deletions are exposed both as DELETE and as POST with identical bodies, so clients limited to
 * POST can still remove locks.
 */
package ru.ixravik.delta.psd.db.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.service.LockService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;

@RestController
@RequestMapping("/psd/service")
public class LockController {

	private static final Logger log = LoggerFactory.getLogger(LockController.class);

	@Autowired
	private LockService lockService;
	
	@PostMapping(value= "/form/addlock")
	public ResponseEntity<?> lockForm(
			@RequestParam("code") String formcode,
			@RequestParam("date") String repdate,
			@RequestParam("bik") int repbic,
			@RequestParam(value = "key_r", required = false) String keyr
		)
			throws LogActionBeginException {
		
		log.info("lockForm: code '{}' bik '{}' date '{}' key_r '{}'", formcode, repbic, repdate, keyr);
		// The service result is inserted with %s, so it appears in its string form inside quotes:
		// true gives {"ok": "true"} and null gives {"ok": "null"}.
		return new ResponseEntity<>(String.format("{\"ok\": \"%s\"}",lockService.addFormLockInDb(
				new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr)
			)), HttpStatus.OK);
	}

	/**
	 * Unlike the add and delete calls, the check result is returned as the body itself, not
	 * wrapped in an ok string.
	 */
	@GetMapping(value= "/form/checklock")
	public ResponseEntity<?> checkFormLock(
			@RequestParam("code") String formcode,
			@RequestParam("date") String repdate,
			@RequestParam("bik") int repbic,
			@RequestParam(value = "key_r", required = false) String keyr
		) {
		
		log.info("checkFormLock: code '{}' bik '{}' date '{}' key_r '{}'", formcode, repbic, repdate, keyr);
		return new ResponseEntity<>(lockService.checkFormLock(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr)), HttpStatus.OK);
	}

	@GetMapping(value= "/form/locks")
	public ResponseEntity<?> getFormLocks(
			@RequestParam(value = "userName", required = false) String userName
		) {

		// userName is optional; a request without it passes null to getFormLocks.
		return new ResponseEntity<>(lockService.getFormLocks(userName), HttpStatus.OK);
	}

	@DeleteMapping(value= "/form/deletelock")
	public ResponseEntity<?> deleteFormLock(
			@RequestParam("code") String formcode,
			@RequestParam("date") String repdate,
			@RequestParam("bik") int repbic,
			@RequestParam(value = "key_r", required = false) String keyr
		) {
		
		log.info("deleteFormLock: code '{}' bik '{}' date '{}' key_r '{}'", formcode, repbic, repdate, keyr);
		return new ResponseEntity<>(String.format("{\"ok\": \"%s\"}", lockService.deleteFormLockFromDb(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr))), HttpStatus.OK);
	}
	
	
	/**
	 * Does the same work as the DELETE mapping on this path, reachable by POST.
	 */
	@PostMapping(value= "/form/deletelock")
	public ResponseEntity<?> deleteFormLock2(
			@RequestParam("code") String formcode,
			@RequestParam("date") String repdate,
			@RequestParam("bik") int repbic,
			@RequestParam(value = "key_r", required = false) String keyr
		) {
		
		log.info("deleteFormLock: code '{}' bik '{}' date '{}' key_r '{}'", formcode, repbic, repdate, keyr);
		return new ResponseEntity<>(String.format("{\"ok\": \"%s\"}", lockService.deleteFormLockFromDb(new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr))), HttpStatus.OK);
	}

	@DeleteMapping(value= "/form/deletelocks")
	public ResponseEntity<?> deleteFormLocks(
			@RequestParam(value = "userName") String userName
	) {

		// userName is required here, so Spring rejects a request without it before the service
		// runs.
		log.info("deleteFormLocks: userName '{}''", userName);
		return new ResponseEntity<>(String.format("{\"ok\": \"%s\"}", lockService.deleteFormLocksFromDb(userName)), HttpStatus.OK);
	}

	@PostMapping(value= "/form/deletelocks")
	public ResponseEntity<?> deleteUserFormLocks(
			@RequestParam(value = "userName") String userName
	) {
        
        log.info("deleteFormLocks: userName '{}''", userName);
		return new ResponseEntity<>(String.format("{\"ok\": \"%s\"}", lockService.deleteFormLocksFromDb(userName)), HttpStatus.OK);
	}


    @DeleteMapping(value= "/form/deletealllocks")
    public ResponseEntity<?> deleteAllLocks() {

        // Takes no parameters, and no filter is passed to deleteAllLocksFromDb.
        return new ResponseEntity<>(String.format("{\"ok\": \"%s\"}", lockService.deleteAllLocksFromDb()), HttpStatus.OK);
    }


}
