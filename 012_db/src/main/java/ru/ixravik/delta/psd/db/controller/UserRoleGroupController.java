/*
 * Exposes REST endpoints under /psd/service/rest/v1 for reading and changing users, roles, groups,
 * and their access to forms and organizations. Almost every handler hands its work to
 * UserRoleService and turns the result into a JSON string with a fresh Gson instance, or into a
 * fixed text reply. The JSON export and import endpoints build and parse the same AccessRightsInfo
 * type, so an exported file can be fed back into the import. The Excel and JSON exports share the
 * static date formatter and clone it before each use. Fetching the current user also has side
 * effects for admin and root users: it starts a data load stream and may rebuild the readme.
 */
package ru.ixravik.delta.psd.db.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.UserNotFoundException;
import ru.ixravik.delta.psd.db.exception.UserOrGroupAlreadyExistsException;
import ru.ixravik.delta.psd.db.model.AccessRightsInfo;
import ru.ixravik.delta.psd.db.model.FormAccessInfo;
import ru.ixravik.delta.psd.db.model.GroupInfo;
import ru.ixravik.delta.psd.db.model.UserInfo;
import ru.ixravik.delta.psd.db.model.UserRoleGroupInfo;
import ru.ixravik.delta.psd.db.service.AsyncDataProcessService;
import ru.ixravik.delta.psd.db.service.CsvExportService;
import ru.ixravik.delta.psd.db.service.HelpService;
import ru.ixravik.delta.psd.db.service.UserAccessExcelExporter;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;

@RestController
@PsdRestExceptionHandler
@RequestMapping("/psd/service/rest/v1")
public class UserRoleGroupController {

	private static final Logger log = LoggerFactory.getLogger(UserRoleGroupController.class);

	@Autowired
	private UserRoleService userRoleService;
	@Autowired
	private AsyncDataProcessService asyncDataProcessService;
	@Autowired
	private CsvExportService csvExportService;
	
	@Autowired
	private ConfigService configService;
	@Autowired
	private HelpService helpService;
	
	/**
	 * Timestamp pattern for export file names. It is shared by every request, and SimpleDateFormat
	 * is not thread-safe, so the export handlers format with a clone rather than with this
	 * instance.
	 */
	static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	static ObjectMapper mapper = new ObjectMapper();
	
	
	@GetMapping(value = "/user")
	public ResponseEntity<?> getCurrentUser() {
		// Returns the caller's UserInfo and, for an ADMIN or ROOT user, starts the async data load
		// and handles the readme flag file.
		log.info("Получение информации о текущем пользователе...");
		
		UserInfo userInfo;
		try {
			userInfo = userRoleService.getUser();
		} catch (RuntimeException e) {
			log.error(e.getMessage());
			return new ResponseEntity<String>("Ошибка при получении текущего пользователя: " + e.getMessage() + " (" + e.getClass().getName() + ")", HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			log.error(e.getMessage());
			return new ResponseEntity<String>("Ошибка при получении текущего пользователя: " + e.getMessage(), HttpStatus.NOT_FOUND);
		}
		// A null userInfo skips the admin steps and is still returned with status 200.
		if (userInfo != null) {
		String jsonString = userInfo.toString();
		log.info("getCurrentUser: userInfo '{}'", jsonString);
		String userType = userInfo.getType();
		if (userType != null) {
			// Only the exact names of the ADMIN and ROOT enum constants match. A null type, or any
			// other value, skips the data load and the flag check.
			if (userType.equals(UserRoleService.OKO_USER_ROLE.ADMIN.toString()) || userType.equals(UserRoleService.OKO_USER_ROLE.ROOT.toString())) {
				asyncDataProcessService.startDataLoadStream();
				// String.replace swaps every "tmp" in the temp path, not just the last folder. For
				// example, "/opt/tmp" becomes "/opt/doc", and "/tmpx/tmp" becomes "/docx/doc".
				String pathDoc = configService.getPathTemp().replace("tmp", "doc") ;

				// A "flag.txt" file in the doc folder requests the readme to be regenerated once
				File flagFile      = new File(pathDoc + File.separator + "flag.txt");
				if (flagFile.exists()) {
					// The flag is deleted before the readme is saved. A failed save is therefore
					// only logged and is not retried on the next call.
					flagFile.delete();
					try {
						helpService.saveReadmeFile("app");
					} catch (Exception e) {
						log.error(e.getMessage());
					}
				} 
			}
			}
		}
		return new ResponseEntity<>(userInfo, HttpUtil.getJsonHeaders(), HttpStatus.OK);
	}
	
	/**
	 * Получить список пользователей/групп с доступом к формам
	 */
	@GetMapping(value = "/users/forms")
	public ResponseEntity<?> getUsersGroupsAndForms(@RequestParam(value = "name", required = false) String username) {

		String userRoleGroupInfoList;
		try {
			// The second argument selects the kind of access. true returns form access and false
			// returns organization access, as in getUsersGroupsAndOrgs. A missing name reaches the
			// service as null.
			userRoleGroupInfoList = new Gson().toJson(userRoleService.getUserRoleGroupInfoList(username, true));
		} catch (Exception e) {
			log.error(e.getMessage());
			// Any failure, checked or not, is turned into a 500 reply here, so nothing reaches the
			// shared exception handler.
			return new ResponseEntity<String>("Ошибка при получении списка пользователей/групп: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		log.debug("getUsersGroupsAndForms: name '{}' userRoleGroupInfoList '{}'",  username, userRoleGroupInfoList);
		return new ResponseEntity<>(userRoleGroupInfoList, HttpUtil.getJsonHeaders(), HttpStatus.OK);
	}
	
	@GetMapping(value = "/users/orgs")
	public ResponseEntity<?> getUsersGroupsAndOrgs(@RequestParam(value = "name", required = false) String username) {
		log.info("getUsersGroupsAndOrgs: name '{}'",  username);

		String userRoleGroupInfoList;
		try {
			// Same service call as the forms endpoint, with false to list organization access
			// instead.
			userRoleGroupInfoList = new Gson().toJson(userRoleService.getUserRoleGroupInfoList(username, false));
		} catch (Exception e) {
			log.error(e.getMessage());
			return new ResponseEntity<String>("Ошибка при получении списка пользователей/групп: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		log.debug("getUsersGroupsAndOrgs: {}",  userRoleGroupInfoList);
		return new ResponseEntity<>(userRoleGroupInfoList, HttpUtil.getJsonHeaders(), HttpStatus.OK);
	}
	
	
	/**
	 * Запись информации по доступа по пользователям от двух вариаций поиска 
	 * @throws UserNotFoundException
	 * @throws DataSaveException
	 * @throws LogActionBeginException
	 * @throws MenuTransformException 
	 * @throws MenuFileException 
	 * @throws MenuFileNotFoundException 
	 */
	@PutMapping(value = "/user", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> setUsersAndForms(@RequestBody String jsonString) throws UserNotFoundException, DataSaveException, LogActionBeginException, MenuFileNotFoundException, MenuFileException, MenuTransformException {
		log.info("setUsersAndForms: body '{}'",  jsonString);
		// A malformed body throws JsonSyntaxException out of the method, and an empty body gives
		// null. Neither case is handled here. The declared service exceptions also propagate
		// unchanged.
		UserRoleGroupInfo userRoleGroupInfo = new Gson().fromJson(jsonString, UserRoleGroupInfo.class);
		userRoleService.updateUsersAccess( userRoleGroupInfo);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	
	@PutMapping(value = "/user/orgs", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> setUsersAndOrgs(@RequestBody String jsonString) throws UserNotFoundException, DataSaveException, LogActionBeginException, MenuFileNotFoundException, MenuFileException, MenuTransformException {
		log.info("setUsersAndOrgs: body '{}'",  jsonString);
		UserRoleGroupInfo userRoleGroupInfo = new Gson().fromJson(jsonString, UserRoleGroupInfo.class);
		// Same flow as setUsersAndForms, but the parsed object goes to the organization access
		// update.
		userRoleService.updateUsersOrgAccess( userRoleGroupInfo);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Создание роли
	 * @throws UserOrGroupAlreadyExistsException 
	 */
	@PostMapping(value = "/role", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> createRole(@RequestBody String jsonString) throws UserOrGroupAlreadyExistsException {
		log.info("createRole: body '{}'",  jsonString);
		GroupInfo group = new Gson().fromJson(jsonString, GroupInfo.class);
		// false marks the new entry as a role. createGroup passes true for the same service
		// method.
		userRoleService.addRoleOrGroupInDb(group, false);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Удаление роли
	 */
	@DeleteMapping(value = "/role/{name}", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> deleteRole(@PathVariable( name = "name" ) String groupName) {
		log.info("deleteRole: name '{}", groupName);
        // Roles and groups are removed by the same service method, and the flag picks the kind:
        // false means role.
        userRoleService.deleteRoleOrGroupFromDb(groupName, false);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Удаление роли
	 */
	@DeleteMapping(value = "/role", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> deleteRole2(@RequestParam( "name" ) String groupName) {
		log.info("deleteRole2: name '{}", groupName);
        // Same as deleteRole, with the name taken from a query parameter instead of the path.
        userRoleService.deleteRoleOrGroupFromDb(groupName, false);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}

	/**
	 * Создание группы
	 * @throws UserOrGroupAlreadyExistsException 
	 */
	@PostMapping(value = "/group", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> createGroup(@RequestBody String jsonString) throws UserOrGroupAlreadyExistsException {
		log.info("createGroup: body '{}'",  jsonString);
		GroupInfo group = new Gson().fromJson(jsonString, GroupInfo.class);
		// true stores the entry as a group, not a role.
		userRoleService.addRoleOrGroupInDb(group, true);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Удаление группы
	 */
	@DeleteMapping(value = "/group/{name}", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> deleteGroup(@PathVariable( name = "name" ) String groupName) {
		log.info("deleteGroup: name '{}'", groupName);
		// true deletes a group. The role delete endpoints pass false.
		userRoleService.deleteRoleOrGroupFromDb(groupName, true);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	
	/**
	 * Удаление группы
	 */
	@DeleteMapping(value = "/group", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> deleteGroup2(@RequestParam( "name" ) String groupName) {
		log.info("deleteGroup2: name '{}'", groupName);
        // Query-parameter form of deleteGroup with the same service call.
        userRoleService.deleteRoleOrGroupFromDb(groupName, true);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);		
	}
	
	/**
	 * Добавление пользователя
	 * @throws UserOrGroupAlreadyExistsException 
	 */
	@PostMapping(value = "/user", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> addUser(@RequestParam("name") String userName) throws UserOrGroupAlreadyExistsException {
		log.info("addUser: name '{}'",  userName);
		// Only a user name is taken. A duplicate name surfaces as
		// UserOrGroupAlreadyExistsException thrown out of the method.
		userRoleService.addUserInDb(userName);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Удаление пользователя
	 */
	@DeleteMapping(value = "/user/{name}", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> deleteUser(@PathVariable( name = "name" ) String userName) {
		log.info("deleteUser: name '{}'", userName);
		// Path-variable form of user deletion. deleteUser2 does the same with a query parameter.
		userRoleService.deleteUserFromDb(userName);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Удаление пользователя
	 */
	@DeleteMapping(value = "/user", produces = MediaType.TEXT_PLAIN_VALUE )
	public ResponseEntity<?> deleteUser2(@RequestParam( "name" ) String userName) {
		log.info("deleteUser2: name '{}'",  userName);
		userRoleService.deleteUserFromDb(userName);
		return new ResponseEntity<>("Data was refreshed successfully", HttpStatus.OK);
	}
	
	/**
	 * Получение списка пользователей
	 */
	@GetMapping(value = "/users", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getUserList() {
		// No try/catch here, so service failures go to the class-level exception handler. The body
		// is a JSON string, with the content type set by the produces attribute.
		return new ResponseEntity<>(new Gson().toJson(userRoleService.getUserListFromDB()), HttpStatus.OK);
    }
	
	/**
	 * Получение списка пользователей и групп пользователей
	 */
	@GetMapping(value = "/usersandgroups", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getUsersAndGroups() {
		// Users and groups come back together in one JSON array or object, as produced by the
		// service.
		return new ResponseEntity<>(new Gson().toJson(userRoleService.getUsersAndGroupsFromDB()), HttpStatus.OK);
    }
	
	@GetMapping(value = "/usersaccess", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getUsersAccess() {
		// Serializes the service's user access data as is, with no filtering by the caller.
		return new ResponseEntity<>(new Gson().toJson(userRoleService.getEloUsersAccess()), HttpStatus.OK);
    }
	
	
	@GetMapping("/user/info")
    public Map<String, Object> getUserInfo(@AuthenticationPrincipal Jwt principal) {
        // Hashtable rejects null values, so a token without a user_name or scope claim makes put
        // throw NullPointerException.
        Map<String, String> map = new Hashtable<>();
        map.put("user_name", principal.getClaimAsString("user_name"));
        map.put("scope", principal.getClaimAsString("scope"));
        // The returned map is read-only.
        return Collections.unmodifiableMap(map);
    }
	
	@GetMapping(value = "/orgs", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getOrgList() {
		// Returns the organization list from getBanks as JSON.
		return new ResponseEntity<>(new Gson().toJson(userRoleService.getBanks()), HttpStatus.OK);
	}
	
	@GetMapping(value = "/org/name", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<?> getOrgName(@RequestParam("bik") int bik) {
		String name = userRoleService.getBankName(bik);
		if (name != null) {
			return new ResponseEntity<>(name, HttpStatus.OK);
		} else {
			// A null name becomes 404 with the code placed into the message. For example, bik
			// 44525 gives "Организация с кодом 44525 не найдена".
			return new ResponseEntity<>(String.format("Организация с кодом %s не найдена", bik), HttpStatus.NOT_FOUND);
		}
	}
	
	@GetMapping(value = "/user/access", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> checkOrgAccess(@RequestParam("bik") int bik, @RequestParam( name = "username", required = false ) String username) {
		// A missing username is passed to the service as null, and the service result is
		// serialized as is.
		return new ResponseEntity<>(new Gson().toJson(userRoleService.checkOrgAccess(bik, username)), HttpStatus.OK);
	}
	
	@GetMapping(value = "/users/rigths", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getUserRigths(@RequestParam(value = "code", required = false) String formcode) {
		// With a form code, rights are fetched for that form only. Without one, the call with no
		// arguments returns rights for all forms.
		if ( formcode != null ) {
			return new ResponseEntity<>(new Gson().toJson(userRoleService.getUserRigths(formcode)), HttpStatus.OK);
		} else {
			return new ResponseEntity<>(new Gson().toJson(userRoleService.getUserRigths()), HttpStatus.OK);
		}
	}
	
	@GetMapping("/users/export/excel")
    public void exportToExcel(HttpServletResponse response) throws IOException {
        // Writes the workbook straight to the servlet response rather than returning a body. For
        // that reason, the headers must be set before export writes any output.
        response.setContentType("application/vnd.ms-excel");
         
        // Formats with a clone of the shared formatter, so that concurrent requests never share
        // SimpleDateFormat state.
        String currentDateTime = ((DateFormat) dateFormatter.clone()).format(new Date());
         
        String headerKey = "Content-Disposition";
        String headerValue = "attachment; filename=delta-ko_users_" + currentDateTime + ".xlsx";
        response.setHeader(headerKey, headerValue);
        // These three headers tell browsers and proxies not to cache the file, so each download
        // reflects current rights.
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
        response.setHeader("Pragma","no-cache");
        response.setHeader("Expires","0");
        
        // Uses the same all-forms rights list as the /users/rigths endpoint when no code is given.
        List<FormAccessInfo> formAccessInfoList = userRoleService.getUserRigths();
         
        UserAccessExcelExporter excelExporter = new UserAccessExcelExporter(formAccessInfoList);
         
        excelExporter.export(response);   
    }
	
	@GetMapping("/users/export")
	public ResponseEntity<InputStreamResource> exportUsers() throws IOException, MenuFileNotFoundException, MenuFileException, MenuTransformException {

        // Builds the export from four sources: users, form access (true), organization access
        // (false), and additional info. For the forms and organizations, null means no name
        // filter. importUsers reads this same structure back.
        AccessRightsInfo accessRightsInfo = AccessRightsInfo.builder()
        		.users(userRoleService.getEloUsers())
        		.formAccess(userRoleService.getUserRoleGroupInfoList(null, true))
        		.orgsAccess(userRoleService.getUserRoleGroupInfoList(null, false))
        		.addInfo(userRoleService.getLdvAddInfo())
        		.build();
        
		// Pretty printing makes the file readable. serializeNulls keeps null fields in the output
		// as explicit nulls instead of dropping them, so every field name appears in the file.
		final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
		
		// The whole JSON is built in memory as UTF-8 bytes before the response is sent.
		InputStream inputStream = new ByteArrayInputStream(gson.toJson(accessRightsInfo).getBytes(StandardCharsets.UTF_8));
	    InputStreamResource resource = new InputStreamResource(inputStream);
	    // Closing a ByteArrayInputStream has no effect, so the resource can still read the bytes
	    // after this call.
	    inputStream.close();

        String currentDateTime = ((DateFormat) dateFormatter.clone()).format(new Date());
         
        String filename = "delta-ko_users_access_" + currentDateTime + ".json";
        
        HttpHeaders headers  = new HttpHeaders();
		headers.add("Cache-Control", "no-cache, no-store, max-age=0");
        headers.add("Pragma","no-cache");
        headers.add("Expires","0");
	    // The file name is not quoted. It has no spaces because the timestamp pattern uses only
	    // digits, dashes and underscores.
	    headers.add("Content-Disposition", "attachment; filename=" + filename);
	
	    return ResponseEntity.ok()
	            .headers(headers)
	            .contentType(MediaType.APPLICATION_JSON)
	            .body(resource);
	}
	
    @PostMapping(value = "/users/import", produces = MediaType.TEXT_PLAIN_VALUE )
    public ResponseEntity<String> importUsers(MultipartFile file) throws IOException {
        // The checks run in order: file present, .json name, readable bytes, parsable JSON, users
        // section present. Only then is the service called, and each failed check returns 400 with
        // its own message.
        if (file == null) {
        	final String msg = "Файл не передан";
        	log.error(msg);
            return new ResponseEntity<>(msg, HttpStatus.BAD_REQUEST);
        }

        String fileName = file.getOriginalFilename();
        
        // endsWith is case-sensitive. For example, "users.json" passes, but "users.JSON" is
        // rejected.
        if (!fileName.endsWith(".json")) {
        	final String msg = "Некорректный формат файла";
        	log.error(msg);
            return new ResponseEntity<>("Поддерживаются только файлы в формате JSON", HttpStatus.BAD_REQUEST);
        }
        
        String fileContent;
		try {
			// The upload is decoded as UTF-8, matching the encoding used by exportUsers.
			fileContent = new String(file.getBytes(), StandardCharsets.UTF_8);
		} catch (IOException e1) {
        	final String msg = "Ошибка при получении содержимого файла '{}'";
        	log.error(msg, e1.toString());
            return new ResponseEntity<>("Ошибка при получении содержимого файла", HttpStatus.BAD_REQUEST);
		}

        AccessRightsInfo accessRightsInfo;
		try {
			// Only JSON syntax errors are caught. Fields of the wrong type for AccessRightsInfo
			// also surface as JsonSyntaxException in Gson, so they are rejected here too.
			accessRightsInfo = new Gson().fromJson(fileContent, AccessRightsInfo.class);
		} catch (JsonSyntaxException e) {
			log.error("Некорректная структура файла '{}' '{}'", fileContent, e.getMessage());
	        return new ResponseEntity<String>("Некорректная структура файла", HttpStatus.BAD_REQUEST);
		}
		
		// Gson returns null for an empty file
		if (accessRightsInfo == null || accessRightsInfo.getUsers() == null) {
        	final String msg = "Отсутствует информация о пользователях";
        	log.error(msg);
            return new ResponseEntity<>(msg, HttpStatus.BAD_REQUEST);
		}
		
		try {
			// Any failure during the database import becomes 500. The detail goes only to the log,
			// and the client gets a generic message.
			userRoleService.importJsonInDb(accessRightsInfo);
		} catch (Exception e) {
        	final String msg = "Ошибка при импорте информации '{}'";
        	log.error(msg, e.getMessage());
            return new ResponseEntity<>("Ошибка при импорте информации", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
        return new ResponseEntity<>("Информация о пользователях и правах доступа успешно импортирована", HttpStatus.OK);
    }
    
    
    @GetMapping(value = "/forms")
	public ResponseEntity<?> getForms() throws MenuFileNotFoundException, IOException, MenuFileException, TransformerException, MenuTransformException {
        // Returns the service result as is, with no JSON conversion here. Checked exceptions from
        // reading and transforming the menu propagate out of the method.
        return new ResponseEntity<>(userRoleService.getFormsFromMenu(), HttpStatus.OK);
    }
    
    @GetMapping(path = "/forms/doc")
	public ResponseEntity<Resource> makeDocFormatDesc() throws Exception {
		// The form list from the menu is rendered by CsvExportService into a stream that becomes
		// the body of the .docx download.
		InputStreamResource resource = new InputStreamResource(csvExportService.writeFormListToDoc(userRoleService.getFormsFromMenu()));
		// This local formatter is created per call, so it needs no cloning. Its digits-only
		// pattern gives names such as "Forms_" followed by 14 digits and ".docx".
		DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentDateTime = dateFormatter.format(new Date());
		StringBuilder fileName = new StringBuilder();

		fileName.append("Forms").append("_").append(currentDateTime).append(".docx");
		return ResponseEntity
				.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, new String[] { "attachment; filename=\"" + fileName + "\""}) 
				.contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
				.body(resource);
	}
    
	/**
	 * Получить список логинов по коду формы и БИК организации
	 */
	@GetMapping(value = "/users/logins", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getUserList(@RequestParam("code") String formcode, @RequestParam("bik") int bik) {
		// Both parameters are required. bik is bound as an int, and the logins come back as a JSON
		// string.
		return new ResponseEntity<>(new Gson().toJson(userRoleService.getUserList(formcode, bik)), HttpStatus.OK);

	}
    
	@PutMapping(value = "/orgs/remove")
	public ResponseEntity<?> removeOrgFromDb() {
        // Removal is exposed through PUT with no parameters, and the service's return value is
        // sent back as the body.
        return new ResponseEntity<>(userRoleService.removeOrgFromDb(), HttpStatus.OK);
    }
	
}
