/*
 * Exposes REST endpoints for XML handling under one base path. Two endpoints return JSON files
 * from the classpath as they are, and one returns the shell user. Two build lists of file-name
 * prefixes from the FoivItv constants. Confirmation creation checks the target folder and the
 * branch number, then hands the parsed parameters to XmlProcessService, which also validates
 * uploaded XML files. The last endpoint returns a saved check protocol from a fixed folder under
 * the configured root. The controller keeps no state between requests; each endpoint works only
 * through the injected services.
 */
package ru.ixravik.delta.foiv.processing.controller;

import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

import ru.ixravik.delta.foiv.common.dto.User;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.HttpUtil;
import ru.ixravik.delta.foiv.processing.model.ConfirmParams;
import ru.ixravik.delta.foiv.processing.service.XmlProcessService;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/*
 * Контроллер для обработки XML-файлов
 */
@RestController
@RequestMapping("/foiv/service/rest/process")
@Tag(name = "XML-документы", description = "Методы для обработки XML-документов")
public class XmlProcessController {

	private static final Logger log = LoggerFactory.getLogger(XmlProcessController.class);
	/**
	 * Classpath resource sent unparsed as the body of the check-codes endpoint; its content is not
	 * interpreted here.
	 */
	private static final String CODES = "classpath:json/check_codes.json";
	/**
	 * Classpath resource sent unparsed as the body of the validation-schemes endpoint.
	 */
	private static final String SCHEMES = "classpath:json/validation_schemes.json";
	/**
	 * Subfolder of the ROOT directory that the protocol endpoint reads from; protocol files there
	 * are looked up by name as the GUID plus ".txt".
	 */
	private static final String CHECK_CATALOG = "xsd_check_logs";
	
	@Autowired
	ApplicationContext app;

	@Autowired
	ScheduledTaskService taskService;

	@Autowired
	private XmlProcessService xmlProcessService;
	
	@Autowired
	private ConfigService configService;
	
	@Autowired
	ShellService shellService;	
	
	/**
	 * Получение списка кодов проверки
	 * @throws IOException 
	 */
	@GetMapping(value = "/confirmation/codes", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<String> getConfirmationCheckCodes() throws IOException {

		// The resource bytes are decoded as UTF-8 and returned unchanged; if the resource is
		// missing, the IOException propagates to the caller instead of being turned into a 404.
		try (InputStream in = app.getResource(CODES).getInputStream()) {
			String jsonData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new ResponseEntity<>(jsonData, HttpStatus.OK);
		}
	}
	
	/**
	 * Метод получения сведений о пользователе из профиля оболочки
	 */	
	@GetMapping(value = "/executor/info", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getExecutorInfo() {

		User user = shellService.getShellUser();
		// A null user means the shell profile gave no description, so the client gets a plain-text
		// 404 instead of an empty JSON body.
		if (user == null) {
			return new ResponseEntity<>(
					"Ошибка получения описания пользователя из профиля оболочки", 
					HttpUtil.getTextHeaders(),
					HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<>(shellService.getShellUser(), HttpStatus.OK);
	}		
	
	/**
	 * Метод получения списка префиксов имен входящих XML-файлов 
	 */	
	@GetMapping(value = "/xml/prefixes", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Map<String, List<String>>> getPrefixXmlInInfo() {

		Map<String, List<String>> prefixMap = new HashMap<>();
		// Each prefix string is comma-separated and split into a list, for example "X,Y" becomes
		// ["X","Y"]; the map keys are the ITV ids, so the two lists are told apart by id.
		List<String> prefixList = new ArrayList<>(Arrays.asList(FoivItv.ITV_MZ.getPrefixXmlIn().split(",")));
		prefixMap.put(FoivItv.ITV_MZ.getId(), prefixList);
		prefixList = new ArrayList<>(Arrays.asList(FoivItv.ITV_NS.getPrefixXmlIn().split(",")));
		prefixMap.put(FoivItv.ITV_NS.getId(), prefixList);
		
		return new ResponseEntity<>(prefixMap, HttpStatus.OK);
	}	
	
	/**
	 * Метод получения списка префиксов имен входящих файлов 
	 */	
	@GetMapping(value = "/file/prefixes", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Map<String, Map<String, List<String>>>> getPrefixInInfo() {

		// The result has the shape {"ARJ": {mzId: [...], nsId: [...]}, "XML": {...}}; XML lists
		// come from getPrefixXmlIn and ARJ lists from getPrefixIn.
		Map<String, Map<String, List<String>>> allPrefixMap = new HashMap<>();
		List<String> fileTypeList = new ArrayList<>(Arrays.asList("ARJ", "XML"));
		for (String fileType: fileTypeList) {
			Map<String, List<String>> prefixMap = new HashMap<>();
			List<String> prefixList = new ArrayList<>(Arrays.asList(
                (fileType.equals("XML") ? FoivItv.ITV_MZ.getPrefixXmlIn() : FoivItv.ITV_MZ.getPrefixIn()).split(",")));
			// исключаем префикс AFD для файлов формата ARJ
			if (fileType.equals("ARJ")) {
				// Arrays.asList returns a fixed-size list, so wrapping it in ArrayList is what
				// lets this remove work without an UnsupportedOperationException; remove drops
				// only the first "AFD" entry and only from the ITV_MZ list.
				prefixList.remove("AFD");
			}    
			prefixMap.put(FoivItv.ITV_MZ.getId(), prefixList);
			prefixList = new ArrayList<>(Arrays.asList(
				(fileType.equals("XML") ? FoivItv.ITV_NS.getPrefixXmlIn() : FoivItv.ITV_NS.getPrefixIn()).split(",")));
			prefixMap.put(FoivItv.ITV_NS.getId(), prefixList);
			allPrefixMap.put(fileType, prefixMap);
		}		
		
		return new ResponseEntity<>(allPrefixMap, HttpStatus.OK);
	}			
	
	@PostMapping("/confirmation/create")
	@Operation(summary = "Создание XML-файлов подтверждений КО",
			description = "Создание XML-файлов подтверждений КО в ручном режиме")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "ok",
					content = @Content(mediaType = "text/plain")),
			@ApiResponse(responseCode = "404", description = "Отрицательный результат проверки существования каталога",
					content = @Content(mediaType = "text/plain")),
			@ApiResponse(responseCode = "500", description = "Ошибка при создании файла подтверждения",
					content = @Content(mediaType = "text/plain"))		
	})
	public ResponseEntity<?> createConfirmation(
			@Parameter (description = "Значения атрибутов XML-файла")
			@RequestBody String json) 
					throws MultiProfileException, MismatchedItvParType {
	
		// Logs the raw request body at trace level before any parsing.
		log.trace("createConfirmation: json '{}'", json);
		// Gson leaves fields absent from the JSON as null; a null ptPath makes the File
		// constructor below throw NullPointerException.
		ConfirmParams confirmParams = new Gson().fromJson(json, ConfirmParams.class);
		// Проверка существования каталога размещения ПТ
		File confirmFolder = new File(confirmParams.getPtPath());
		if (!confirmFolder.exists()) {
			String errorMessage = "Каталог размещения ПТ не существует!";
			log.error("createConfirmation: {}", errorMessage);
			// The folder check happens before any branch parsing or file creation, so nothing is
			// written when the folder is missing.
			return new ResponseEntity<>(errorMessage, HttpUtil.getTextHeaders(), 
					HttpStatus.NOT_FOUND);	
		}
		// извлекаем из строкового идентификатора номер филиала	
		confirmParams.setFfff(confirmParams.getStrId() != null 
			? (confirmParams.getStrId() + "/").split("/", -1)[1] 
				: null);
		// проверяем номер филиала
		if (confirmParams.getFfff() != null 
			&& !Pattern.matches("^\\d{1,4}$", confirmParams.getFfff())) {
			// The branch number is the segment after the first slash of strId; appending "/"
			// ensures index 1 exists, and limit -1 keeps empty segments. For example, "12/345"
			// gives "345", which passes; "12" gives "", which fails the 1–4 digit pattern;
			// "12/abcde" fails too. A null strId skips the check entirely, and the service result
			// is returned as JSON with status 200.
			String errorMessage = "Некорректное значение для номера филиала!";
			log.error("createConfirmation: {}", errorMessage);
			return new ResponseEntity<>(errorMessage, HttpUtil.getTextHeaders(), 
				HttpStatus.BAD_REQUEST);					
		}
		// создание XML-файла подтверждения 
		return new ResponseEntity<>(
			xmlProcessService.createXmlDocument(confirmParams), 
			HttpUtil.getJsonHeaders (), 
			HttpStatus.OK);	
	}
	
	/**
	 * Метод получения списка схем проверки файлов 
	 * @throws IOException 
	 */
	@GetMapping(value = "/validation/schemes", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<String> getValidationSchemes() throws IOException {

		try (InputStream in = app.getResource(SCHEMES).getInputStream()) {
			String jsonData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new ResponseEntity<>(jsonData, HttpStatus.OK);
		}
	}	
	
	/**
	 * Проверка XML-файла на соответствие XSD-схеме
	 * @param file - обрабатываемый XML-файл
	 */
	@PostMapping("/xml/validate")
	public ResponseEntity<?> validateXml (@RequestParam("file") MultipartFile file) 
		throws IOException, SAXException {
		
		// Guards a null file part before its name is read.
		if (file == null) {
			log.error ("Файл не передан");	
			return new ResponseEntity<>("Файл не передан",
				HttpUtil.getHeaders(MediaType.TEXT_PLAIN), HttpStatus.BAD_REQUEST);
		}	
		
		String fileName = file.getOriginalFilename();
		log.info("validateXml: filename '{}'", fileName);
		// Only the original file name is checked, not the content; a name with no extension gives
		// "" and is rejected with 400.
		String extension = FilenameUtils.getExtension(fileName);
		if (!extension.equalsIgnoreCase("xml")) {
			log.error ("Некорректный формат файла");	
			return new ResponseEntity<>("Поддерживаются только файлы в формате XML",
				HttpUtil.getHeaders(MediaType.TEXT_PLAIN), HttpStatus.BAD_REQUEST);
		}		

		// Whatever validateXml returns becomes the JSON body; SAX and IO failures from validation
		// propagate as exceptions.
		return new ResponseEntity<>(
            xmlProcessService.validateXml (file),	
			HttpUtil.getHeaders (MediaType.APPLICATION_JSON),
			HttpStatus.OK);
	}
	
	/**
	 * Получение протокола проверки генератора подтверждений
	 * @param guid - GUID протокола
	 * @return	- файл
	*/
	@GetMapping(value = "/validation/protocol", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	public ResponseEntity<?> geProtocol (@RequestParam("guid") String guid) throws IOException {
			
		// The protocol name is the caller's guid plus ".txt", resolved as
		// ROOT/xsd_check_logs/<name>.
		String fileName = guid + ".txt";
		String fullPathName = configService.getPathDir(FoivDir.ROOT).toString()
				+ File.separator
				+ CHECK_CATALOG
				+ File.separator
				+ fileName;
	    // Comparing the last path element with fileName rejects guids that contain separators:
	    // guid "a/b" gives the last element "b.txt", which does not equal "a/b.txt", so the
	    // request gets a 404 even if the file exists.
	    Path path = Paths.get(fullPathName);
		// имя файла не должно содержать элементов пути
		if (!FileUtil.isFileExists(path.toString()) || !path.getFileName().toString().equals(fileName)) {
	    	// The 404 body is a plain message naming the requested file, with no explicit content
	    	// type.
	    	return new ResponseEntity<>(
	    		String.format("Файл протокола проверки %s не найден", fileName), HttpStatus.NOT_FOUND);	
		} 
	    else {
	    	// The whole protocol is read into memory and sent as an attachment; URLEncoder uses
	    	// form encoding, so any spaces in the name become '+'.
	    	ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
		    return ResponseEntity.ok()
		    		.header(HttpHeaders.CONTENT_DISPOSITION, 
		    		"attachment; filename=\"" + 
		    		URLEncoder.encode(fileName, "UTF-8") + "\"")
		    		.contentType(MediaType.APPLICATION_OCTET_STREAM)
		    		.body(resource);
	    }
	}	
	
} //XmlProcessController
