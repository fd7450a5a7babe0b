/*
 * REST endpoints under /vax/service that manage metadata archives. They delete an archive from the
 * download folder, ask a shell service for plugin metadata or a readme, load an archive into the
 * database, report the current metadata version and date, and purge old metadata records. File
 * work goes to MetaLoadedMDService and version data to MetaInfoServiceImpl. Shell calls use the
 * RestTemplate from SecurityService and the base URL from ConfigProperties. When the main step
 * fails, the endpoint returns 500 with the exception message; failures in the follow-up
 * HelpService steps are only logged.
 */
package ru.ixravik.delta.psd.metadata.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.service.HelpService;
import ru.ixravik.delta.psd.shellapi.model.Result;

@RestController
public class LoadMdController {
	private static final Logger log = LoggerFactory.getLogger(LoadMdController.class);
	@Autowired
	private MetaLoadedMDService loadedMDService;
	@Autowired
	private MetaInfoServiceImpl metaInfoService;
	@Autowired
	private SecurityService securityService;
	@Autowired
	private ConfigProperties props;
	@Autowired
	private HelpService helpService;

	@DeleteMapping(value = "/vax/service/loaded-metadata")
	public ResponseEntity<?> deleteMDFile(@RequestParam(value = "file") String file) {
		log.info("deleteMDFile filename: '{}'", file);
		try {
			// The service deletes only when the file exists, so a missing file still produces the
			// OK response below.
			loadedMDService.deleteMDFile(file);
		} catch (Exception e) {
			log.error("deleteMDFile error: {}", e.getMessage(), e);
			return new ResponseEntity<>("Ошибка ! : " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		// The JSON body is a hand-written string literal rather than a serialized object.
		return new ResponseEntity<>("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
	}

	@PostMapping(value = "/vax/service/loaded-metadata")
	public ResponseEntity<?> postMetaData() {
		String url = props.getShellUrl()+ "/update/plugin-metadata";
		log.trace("postMetaData url: {}", url);
		// This call sits outside the try, so a failing shell request propagates out of the method
		// instead of becoming a 500 built here.
		Result result = securityService.getRestTemplate().postForObject(url, new HttpEntity<>("delta-ko"), Result.class);
		try {
			// The shell's data field is passed on as the download folder. If the shell returned no
			// body, result is null, the resulting exception is only logged, and the response is
			// 200 with an empty body.
			helpService.setDownloadFolder(result.getData());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	@PostMapping(value = "/vax/service/loaded-metadata-readme")
	public ResponseEntity<?> postReadme(@RequestParam(value = "file") String file) {
		// The archive name is filled into the {archive} template variable by RestTemplate, which
		// URI-encodes it; the name is never concatenated into the URL.
		String url = props.getShellUrl() + "/update/plugin/ReadMe?pluginName=" + "delta-ko&component=metadata&archive={archive}";
		log.trace("postReadme url: {}, archive: {}", url, file);
		Result result = securityService.getRestTemplate().postForObject(url,  null, Result.class, file);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@GetMapping(value = "/vax/service/loaded-metadata")
	public ResponseEntity<?> getMetaData(@RequestParam(value = "file") String file) {
		try {
			// Loading must succeed before the readme is saved; on failure the method returns 500
			// and skips the readme step.
			loadedMDService.executeMDFile(file);
		} catch (Exception e) {
			log.error("getMetaData error: {}", e.getMessage(), e);
			return new ResponseEntity<>("Ошибка загрузки! : " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		try {
			// A readme failure is logged and does not change the OK response, because the metadata
			// is already loaded by this point.
			helpService.saveReadmeFile();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return new ResponseEntity<>("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
	}
	@GetMapping(value = "/vax/service/metadata-version")
	public ResponseEntity<?> getMetaDataVersion() {
		String result;
		try {
			result = metaInfoService.getMetaVersion();
		} catch (Exception e) {
			log.error("getMetaDataVersion error: {}", e.getMessage(), e);
			// A null exception message is replaced by an empty string, so the body never ends with
			// the text "null".
			return new ResponseEntity<>("Ошибка при получении актуальной версии метаданных. \n" + (null == e.getMessage() ? "" : e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	@GetMapping(value = "/vax/service/metadata-info")
	public ResponseEntity<?> getMetaDataInfo() {
		String result;
		try {
			// Builds the version, the word " от ", then the file timestamp formatted as
			// dd.MM.yyyy, for example "<version> от 05.03.2021". After the first successful load,
			// both values come from the service's static cache.
			result = metaInfoService.getMetaVersion() + " от " + DateUtil.fromSqlTs(metaInfoService.getMetaTS(), "dd.MM.yyyy");
		} catch (Exception e) {
			log.error("getMetaDataInfo error: {}", e.getMessage(), e);
			return new ResponseEntity<>("Ошибка при получении актуальной версии и даты метаданных. \n " + (null == e.getMessage() ? "" : e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	@DeleteMapping(value = "/vax/service/delete-old-metadata-info")
	public ResponseEntity<?> delOldMetaData() {
		try {
			// Removes records older than three months in a single transaction; see the service for
			// the cutoff.
			metaInfoService.deleteOldMetaInfo();
		} catch (Exception e) {
			log.error("delOldMetaData error: {}", e.getMessage(), e);
			return new ResponseEntity<>("Ошибка загрузки! : " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>("{\"ok\": \"Data was refreshed successfully\"}", HttpStatus.OK);
	}

}
