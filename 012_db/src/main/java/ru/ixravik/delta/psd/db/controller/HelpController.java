/*
 * Serves downloadable documents under /psd/service/rest/v1: help files for a form, control-rule
 * files, zipped process logs and readme documents, with HelpService doing the file lookup and
 * reading. Control files are found by globbing a directory taken from ConfigService with the
 * form's OKUD code, which comes from EloOkudRepository unless the caller supplies it. Readme
 * endpoints first ask checkDocFile whether a doc folder holds the file and otherwise fall back to
 * getZipFileInfo. Most byte downloads carry a content-disposition with the URL-encoded name and a
 * content type guessed from that name.
 */
package ru.ixravik.delta.psd.db.controller;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.exception.DataUploadException;
import ru.ixravik.delta.psd.db.exception.HelpFileException;
import ru.ixravik.delta.psd.db.exception.HelpNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.service.HelpService;

@RestController
@PsdRestExceptionHandler
@RequestMapping("/psd/service/rest/v1")
public class HelpController {
	private static final Logger log = LoggerFactory.getLogger(HelpController.class);

	@Autowired
	private HelpService helpService;

	@Autowired
	private EloOkudRepository eloOkudRepository;

	@Autowired
	private ConfigService configService;

	/**
	 * Map key used in both the getDocFileInfo and getZipFileInfo results for the readme file name.
	 */
	private static final String FILE_NAME_ATTR = "fileName";

	@GetMapping("/help/file")
	public ResponseEntity<byte[]> getHelpFile(
			@RequestParam("code") String formcode,
			@RequestParam("date") String repdate,
			@RequestParam(value = "fmt", defaultValue = "doc") String format,
            @RequestParam(value = "hlp_frm", required = false) String hlpFrm
	) throws TransformerException, IOException, MenuFileException, HelpNotFoundException, HelpFileException,
            MenuFileNotFoundException, MenuTransformException {

		log.info("getHelpFile: code '{}' date '{}'", formcode, repdate);
		byte[] out;
		// An explicit hlp_frm skips the lookup by code, date and format; fmt defaults to doc when
		// omitted.
		if(hlpFrm == null) {
            hlpFrm = helpService.getHelpFileName(formcode, repdate, format);
        }
        out = helpService.getHelpFile(hlpFrm);

        HttpHeaders responseHeaders = new HttpHeaders();
        log.debug("getHelpFile: encode '{}'", java.net.URLEncoder.encode(hlpFrm, StandardCharsets.UTF_8));
        // URLEncoder does form encoding, so spaces in the name become + and non-ASCII letters
        // become percent escapes.
        responseHeaders.add("content-disposition", "attachment; filename=" + java.net.URLEncoder.encode(hlpFrm, StandardCharsets.UTF_8));
        // The type test is a case-insensitive substring check: Guide.PDF gives application/pdf,
        // while a name without .pdf, such as help.docx, gets application/msword.
        responseHeaders.add("Content-Type", hlpFrm.toLowerCase().contains(".pdf") ? "application/pdf" : "application/msword");
        return new ResponseEntity<>(out, responseHeaders, HttpStatus.OK);
	}

	@GetMapping("/help/file/{name}")
	public ResponseEntity<byte[]> geUserGuide(
			@PathVariable(name = "name") String filename
		) throws HelpNotFoundException, IOException {

		byte[] out = helpService.getUserGuide(filename);

		HttpHeaders responseHeaders = new HttpHeaders();
		// The path variable reaches getUserGuide unchanged, and this header has no attachment
		// keyword, unlike the other downloads.
		responseHeaders.add("content-disposition", "filename=" + java.net.URLEncoder.encode(filename, StandardCharsets.UTF_8));
		responseHeaders.add("Content-Type", filename.toLowerCase().contains(".pdf") ? "application/pdf" : "application/msword");
		return new ResponseEntity<>(out, responseHeaders, HttpStatus.OK);
	}

	@GetMapping("/control/file")
	public ResponseEntity<byte[]> getControlFile(
			@RequestParam("code") String formcode,
			@RequestParam(value = "date", required = false) String repdate,
			@RequestParam(value = "okud", required = false) String ctrlokud)
			throws TransformerException, IOException, MenuFileException, HelpNotFoundException, HelpFileException,
				MenuFileNotFoundException, MenuTransformException {

		log.info("getControlFile: code '{}' date '{}'", formcode, repdate);
        String controlPath = configService.getPathFormslist(ConfigService.FormslistDir.VERIFICATION);
        // The okud parameter, when present, overrides the repository lookup by form code; the date
        // is only logged.
        String formOkud = ctrlokud != null ? ctrlokud : eloOkudRepository.getFormOkud(formcode);
        // A missing control directory is reported with HelpNotFoundException, the same exception
        // used for a missing file.
        if(!new File(controlPath).exists()){
		    throw new HelpNotFoundException(String.format("Файл с описанием правил контроля для формы %s (код формы по ОКУД %s) не найден", formcode, formOkud));
		}
        // Glob pattern: each ? matches one character and the braces allow either extension, so a
        // match has the OKUD code, an underscore, a ten-character date-shaped part, any suffix and
        // .docx or .zip; the whole pattern is lowercased before it goes to getFileList.
        String pattern = "Контроль_" + formOkud + "_????-??-??*.{docx,zip}";
        List<String> controlFileList = helpService.getFileList(Paths.get(controlPath), pattern.toLowerCase());
        log.trace("getControlFile: controlPath '{}' controlFileList '{}'", controlPath, controlFileList);
        if(!controlFileList.isEmpty()){
            try {
                // Orders by the fifth underscore-separated part of each name, so the last element
                // is the one with the greatest such part.
                Collections.sort(controlFileList, (first, second) -> {
                    String substr1 = first.split("_")[4];
                    String substr2 = second.split("_")[4];
                    return substr1.compareTo(substr2);
                });
            } catch(Exception e){
                Collections.sort(controlFileList);
            }
            String fileName = controlFileList.get(controlFileList.size() - 1);
            byte[] out = helpService.getControlFile(fileName);

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("content-disposition", "attachment; filename=" + java.net.URLEncoder.encode(fileName, StandardCharsets.UTF_8));
            // A .docx file is served as application/msword; only names containing .zip get
            // application/zip.
            responseHeaders.add("Content-Type", fileName.toLowerCase().contains(".zip") ? "application/zip" : "application/msword");
            return new ResponseEntity<>(out, responseHeaders, HttpStatus.OK);
        } else {
		    // The message shows the pattern before lowercasing, with the date wildcards rendered
		    // as yyyy-mm-dd.
		    throw new HelpNotFoundException(String.format("Файл %s с описанием правил контроля для формы %s (код формы по ОКУД %s) не найден",
                    pattern.replace("????-??-??", "yyyy-mm-dd"), formcode, formOkud));
        }
	}

	@GetMapping("/log/files")
	public ResponseEntity<InputStreamResource> getProcessStatistics(
			@RequestParam("processId") String processId,
			@RequestParam("code") String formcode,
			@RequestParam("date") String repdate,
			@RequestParam("bik") int repbic,
			@RequestParam(value = "key_r", required = false) String keyr,
			@RequestParam(value = "bdate", required = false) String begindate,
			@RequestParam(value = "edate", required = false) String enddate
	) throws HelpNotFoundException, DataUploadException {
		log.info("getProcessStatistics: processId '{}' code '{}' date '{}' bik '{}' key_r '{}' bdate '{}' edate '{}'",
				processId, formcode, repdate, repbic, keyr, begindate, enddate);
		InputStreamResource resource;
		try {
			// DateUtil.toDate parses repdate; an IOException while reading the statistics is
			// rethrown as DataUploadException carrying its message.
			FormReq formReq = new FormReq(formcode, DateUtil.toDate(repdate), repbic, keyr);
			resource = new InputStreamResource(helpService.getProcessStatistics(processId, formReq,
					begindate, enddate, false));
		} catch(IOException e) {
			throw new DataUploadException(e.getMessage());
		}
		// A local SimpleDateFormat is needed because that class must not be shared between request
		// threads; for processId p1 the name is logs_p1_ followed by fourteen digits of the
		// current server time and .zip.
		DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentDateTime = dateFormatter.format(new Date());
		StringBuilder fileName = new StringBuilder();
		fileName.append("logs").append("_").append(processId).append("_").append(currentDateTime).append(".zip");
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
				.contentType(MediaType.parseMediaType("application/zip"))
				.body(resource);
	}

	@GetMapping("/readme/file/info")
	public ResponseEntity<Map<String, Boolean>> getReadmeInfo() throws Exception {
		// Each of the two readme types is probed on its own; a HelpNotFoundException marks that
		// type false, while any other exception aborts the whole request.
		List<String> typeList = Arrays.asList("app", "meta");
		Map<String, Boolean> infoMap = new HashMap<>();
		for(String type: typeList) {
			try {
		  		if(helpService.checkDocFile(type)) {
					log.trace(String.format("Проверка доступности файлов readme*.docx. " +
                            "Файлы с информацией об обновлениях %s найдены в подкаталоге DOC", type.equals("app") ? "РОКО" : "МД"));
				} else {
					if(helpService.getDownloadFolder() == null) {
						helpService.setDownloadFolder(null);
					}
					// Only whether getZipFileInfo succeeds matters here; its result is discarded,
					// and the boolean argument differs from the download call, which passes false.
					helpService.getZipFileInfo(type, true);
				}
				infoMap.put(type, true);
			} catch (HelpNotFoundException e) {
				infoMap.put(type, false);
			}
		}

		return new ResponseEntity<>(infoMap, HttpStatus.OK);
	}


	@GetMapping("/readme/file")
	public ResponseEntity<byte[]> getReadmeFile(
			@RequestParam(value = "type", defaultValue = "meta") String type
	) throws Exception {
		log.info("getReadmeFile: type '{}'", type);

		byte[] out;
		String readmeName;
		// The doc-folder branch reads docPath plus the file name through getReadmeFile2 and keeps
		// that file's own name for the download.
		if(helpService.checkDocFile(type)) {
			Map<String, String> resultMap = helpService.getDocFileInfo(type);


			out = helpService.getReadmeFile2(
					resultMap.get("docPath") + File.separator + resultMap.get(FILE_NAME_ATTR));
			readmeName = resultMap.get(FILE_NAME_ATTR);
		} else {
			if(helpService.getDownloadFolder() == null) {
				helpService.setDownloadFolder(null);
			}
			Map<String, String> resultMap = helpService.getZipFileInfo(type, false);
			String distrPath = resultMap.get("distrPath");
			String fileName = resultMap.get(FILE_NAME_ATTR);

			StringBuilder sb = new StringBuilder();
			// The download name is derived from the distribution file: for a file named x.zip the
			// client receives Readme_x.docx.
			sb.append("Readme").append("_").append(FilenameUtils.removeExtension(fileName)).append(".docx");
			readmeName = sb.toString();

			out = helpService.getReadmeFile(distrPath + File.separator + fileName);

			// For the app type the distrPath directory is deleted after the bytes are read; a
			// failed delete is only logged, so the response is still sent.
			if(type.equals("app")) {
				try {
					FileUtils.deleteDirectory(new File(distrPath));
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}


		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.add("content-disposition", "attachment; filename=" + java.net.URLEncoder.encode(readmeName, StandardCharsets.UTF_8));
		// Both branches send application/msword whatever the readme name is.
		responseHeaders.add("Content-Type", "application/msword");
		return new ResponseEntity<>(out, responseHeaders, HttpStatus.OK);

	}

}
