/*
 * Exposes REST endpoints over metadata that has already been loaded: deleting or re-running a
 * stored metadata file, reading the installed version and its timestamp, removing old version
 * records, and passing plugin-metadata and readme requests on to the shell service. The local
 * operations delegate to MetaLoadedMDService or MetaInfoService and turn any exception into a 500
 * response that carries its message. The two forwarding endpoints return the shell's Result
 * unchanged with status 200 and do not catch RestTemplate exceptions.
 */
package ru.ixravik.delta.psd.metadata.servlet;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.psd.metadata.service.MetaInfoService;
import ru.ixravik.delta.psd.metadata.service.MetaLoadedMDService;
import ru.ixravik.delta.psd.shellapi.model.Result;

@RestController
@Component
public class VaxLoadedMD {

	private static final Logger log = LoggerFactory.getLogger(VaxLoadedMD.class);
    
	@Autowired
	private MetaLoadedMDService loadedMDService;
	@Autowired
	private MetaInfoService metaInfoService;
	@Autowired
	private SecurityService securityService;
	/**
	 * Supplies the shell base URL, to which both forwarding endpoints append their own paths.
	 */
	@Autowired
	private ConfigProperties props;

	@DeleteMapping("/vax/service/loaded-metadata")
	public ResponseEntity<?> deleteMDFile(@RequestParam("file") String file) {
		log.info("loaded-metadata DELETE filename: '{}' ", file);
		try {
			// Any failure in the service comes back as 500 with the exception text, so the client
			// sees the reason instead of a generic error page.
			loadedMDService.deleteMDFile(file);
		} catch (Exception e) {
			return new ResponseEntity<>("Ошибка ! : " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}		
		return new ResponseEntity<>("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
	}	

	@PostMapping("/vax/service/loaded-metadata")
	public ResponseEntity<?> postMetaData() {
		String url = props.getShellUrl() + "/update/plugin-metadata";
		log.info("request url: " + url);
		// The plain string body names the plugin for the shell, and the status is 200 whatever the
		// returned Result reports.
		Result result = securityService.getRestTemplate().postForObject(url, new HttpEntity<String>("delta-ko"), Result.class);		
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@PostMapping("/vax/service/loaded-metadata-readme")
	public ResponseEntity<?> readme(@RequestParam("file") String file) {
		// RestTemplate fills the {archive} placeholder from the trailing postForObject argument,
		// so the file name is substituted and encoded rather than concatenated; pluginName and
		// component are fixed.
		String url = props.getShellUrl() + "/update/plugin/ReadMe?pluginName=delta-ko" + "&component=metadata" + "&archive={archive}";
		log.info("request url: " + url + ", archive: " + file);
		Result result = securityService.getRestTemplate().postForObject(url, null, Result.class, file);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@GetMapping("/vax/service/loaded-metadata")
	public ResponseEntity<?> getMetaData(@RequestParam("file") String file) {

		try {
			// Runs the same loading routine that the upload endpoint uses for ZIP archives, here
			// on a path the caller supplies.
			loadedMDService.executeMDFile(file);
		} catch (Exception e) {
			return new ResponseEntity<>("Ошибка загрузки! : " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
	}
		
	@GetMapping("/vax/service/metadata-version")
	public ResponseEntity<?> getMetaDataVersion() {

		String result;
		
		try {
			result = metaInfoService.getMetaVersion();
		} catch (Exception e) {
			// A missing exception message becomes an empty string, so the body does not end in the
			// word null.
			return new ResponseEntity<>("Ошибка при получении актуальной версии метаданных. \n" + (null == e.getMessage() ? "" : e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@GetMapping("/vax/service/metadata-info")
	public ResponseEntity<?> getMetaDataInfo() {

		String result;
		// A new formatter is created on each call because SimpleDateFormat keeps mutable state and
		// must not be shared between concurrent requests.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		
		try {
			// Yields the version, then " от ", then the metadata timestamp as day.month.four-digit
			// year; if either service call fails, the 500 branch answers.
			result = metaInfoService.getMetaVersion() + " от " + simpleDateFormat.format(metaInfoService.getMetaTS());
		} catch (Exception e) {
			return new ResponseEntity<>("Ошибка при получении актуальной версии и даты метаданных. \n " + (null == e.getMessage() ? "" : e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@DeleteMapping("/vax/service/delete-old-metadata-info")
	public ResponseEntity<?> delOldMetaData() {

		try {
			metaInfoService.deleteOldMetaInfo();
		} catch (Exception e) {
			return new ResponseEntity<>("Ошибка загрузки! : " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}		
		
		return new ResponseEntity<>("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
	}

}
