/*
 * Exposes HTTP endpoints under "core". The report and formula operations (print, transform,
 * makexml, control, calc, evaluate) first read a client id from the current request and then hand
 * all parameters to the main logic service, which builds the response. The debug, message box,
 * file and saver endpoints pass an id taken from the path to static helpers. The storage endpoints
 * run SQL directly: one streams data rows, one binds request values into caller-supplied SQL, and
 * one builds JSON from rows. Most handlers catch their own exceptions and return an error
 * response; a missing client id instead raises a private exception that the class's own handler
 * turns into an error response.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.data.Triple;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.CoreOperator;
import ru.ixravik.delta.core.engine.ParseException;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.core.xml.XMLHelper;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.services.IOUtils;
import ru.ixravik.delta.services.RequestHelper;
import ru.ixravik.delta.services.ResponseHelper;

@RestController
@RequestMapping("core")
class CoreController {

	private final static Logger log = LoggerFactory.getLogger(CoreController.class);	

	/**
	 * Used by getClientId and by the message box test case to reach the request being served.
	 */
	@Autowired
	private HttpServletRequest request;	
	@Autowired
	private MainLogicServiceImpl mainLogicService;
	@Autowired
	private UserRoleService userRoleService; 
	@Autowired
	private MessageBoxService messageBoxService;
	@Autowired
	private NotificationServiceEx notificationService;
	
	/**
	 * A private subtype, so the handler below reacts only to the missing-client-id failure that
	 * getClientId throws, and not to other InvalidParameterException instances.
	 */
	private class InvalidParameterExceptionEx extends InvalidParameterException {		
		private InvalidParameterExceptionEx(final String message) {
			super(message);
		}
	}	
	
	/**
	 * Any endpoint that calls getClientId before delegating ends up here when the id is absent:
	 * the message is logged and returned as an error response.
	 */
	@ExceptionHandler(InvalidParameterExceptionEx.class)
	public ResponseEntity<String> handleInvalidParameterExceptionEx(final InvalidParameterExceptionEx ex) {
		log.error(ex.getMessage());
		return ResponseHelper.error(ex.getMessage());
	}

	/**
	 * Returns plain text that joins the configured temp path, database URLs and forms list path
	 * with "<br>", followed by the value a fresh ProfileComponent returns for a null argument.
	 */
	@GetMapping("config") 
	ResponseEntity<?> config() {
		return new ResponseEntity<>(new StringBuilder()
				.append(String.format("temporary path: '%s'", Config.getTempPath())).append("<br>")
				.append(String.format("psd.database: '%s'", Config.getURL())).append("<br>")
				.append(String.format("nsi.database: '%s'", Config.getURLNSI())).append("<br>")
				.append(String.format("formslist: '%s'", Config.getFormsListPath())).append("<br>")
				.append(String.format("eloBnk: %s", new ProfileComponent().getEloBnk(null)))
				.toString(), 
				HttpStatus.OK); 
	}
	
	@GetMapping("properties") 
	ResponseEntity<?> properties() {
		final StringBuilder sb = new StringBuilder(); 
		// Each pair is appended as key='value', and "<br>" is added only between entries. For
		// example, a=1 and b=2 give "a='1'<br>b='2'"; no properties give an empty body.
		SysUtils.properties(new BiConsumer<String,String>(){
			@Override
			public void accept(String key, String value) {
				if (sb.length()>0)
					sb.append("<br>");
				sb.append(String.format("%s='%s'", key, value));
			}		
		});
		return new ResponseEntity<>(sb.toString(), HttpStatus.OK); 
	}
	
	@GetMapping("print") 	
	ResponseEntity<?> print( 
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 
			@RequestParam(value = "frame", required = false) final String frame,
			@RequestParam("menupath") final String menupath,
			@RequestParam(value = "key_r", defaultValue = "") final String key_r,
			@RequestParam(value = "async", defaultValue = "false") boolean async,
			@RequestParam(value = "daemon", defaultValue = "false") boolean daemon) {
		// getClientId is evaluated before the call, so a request without a client id never reaches
		// the service.
		return mainLogicService.print(getClientId(), code, date, bik, frame, menupath, key_r, async, daemon);
	}
	
	@PostMapping("transform")
	ResponseEntity<?> transform(
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 
			@RequestParam(value = "frame", required = false) String frame,
			@RequestParam("data") MultipartFile multipartFile,  
			@RequestParam(value = "menupath", defaultValue = "") String menupath,			 
			@RequestParam(value = "key_r", defaultValue = "") String key_r,
			@RequestParam(value = "group", required = false) String group,
			@RequestParam(value = "save", defaultValue = "false") boolean save,
			@RequestParam(value = "ignore_xsd_error", defaultValue = "false") boolean ignore_xsd_error,
			@RequestParam(value = "async", defaultValue = "false") boolean async,
			@RequestParam(value = "daemon", defaultValue = "false") boolean daemon) {
		// The uploaded multipart "data" part goes to the service together with the save and
		// ignore_xsd_error flags.
		return mainLogicService.upload(getClientId(), code, date, bik, frame, multipartFile, menupath, key_r, group, save, ignore_xsd_error, async, daemon);
	}
	
	@GetMapping("makexml") 
	ResponseEntity<?> makeXml(			
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 
			@RequestParam(value = "frame", required = false) final String frame,			
			@RequestParam("menupath") final String menupath,		 
			@RequestParam(value = "groupcode", defaultValue = "") final String groupcode,
			@RequestParam(value = "where", defaultValue = "file") final String where,			
			@RequestParam(value = "write_control_protocol", defaultValue = "true") boolean write_control_protocol,
			@RequestParam(value = "async", defaultValue = "false") final boolean async,
			@RequestParam(value = "daemon", defaultValue = "false") boolean daemon) {
		return mainLogicService.download(getClientId(), code, date, bik, frame, menupath, groupcode, where, write_control_protocol, async, daemon);
	}
	
	@GetMapping("control") 
	ResponseEntity<?> control(			
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 
			@RequestParam(value = "frame", required = false) final String frame,			
			@RequestParam("menupath") final String menupath,				
			@RequestParam(value = "key_r", defaultValue = "") final String key_r,
			@RequestParam(value = "groupcode", defaultValue = "") final String groupcode,
			@RequestParam(value = "async", defaultValue = "true") final boolean async,
			@RequestParam(value = "daemon", defaultValue = "false") boolean daemon) {
		// Unlike print and makexml, async defaults to true here. The service receives an empty
		// string in the key_r position.
		return mainLogicService.control(getClientId(), code, date, bik, frame, menupath, "", groupcode, async, daemon);
	}
	
	@GetMapping("control-protocol") 
	ResponseEntity<?> control_protocol(			
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik) {
		log.info("{}: code={}; date={}; bik={}", StackTrace.getFuncName(), code, date, bik);
		try{
			// No client id is needed here. The user name is supplied lazily through a lambda, and
			// the temp directory is derived from a unique id taken from the service.
			FileInfoPagePWin fileInfoPWin = FileInfoPagePWin.create(code, date, bik, () -> userRoleService.getUser().getName(), 
					Config.getTempPath(mainLogicService.getUniqueId()));
			return ResponseHelper.getJson(fileInfoPWin.getResult());
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage(), StackTrace.getFuncName());
		}
	}
	
	@GetMapping("calc") 
	ResponseEntity<?> calc(			
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 			
			@RequestParam(value = "menupath", defaultValue = "") String menupath,
			@RequestParam(value = "key_r", defaultValue = "") final String key_r,
			@RequestParam(value = "daemon", defaultValue = "false") boolean daemon) {
		return mainLogicService.calc(getClientId(), code, date, bik, menupath, key_r, daemon);
	}
	
	@GetMapping("calcgr") 
	ResponseEntity<?> calcGr(			
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 			
			@RequestParam("frm") final String frm) {
		// This is the only delegate that passes null as the client id, so a missing client id does
		// not block this endpoint.
		return mainLogicService.calcGr(null, code, date, bik, frm);
	}
	
	@GetMapping("jdebug_config") 
	ResponseEntity<?> jdebug_config_get() {
		// Replies with JSON carrying the key "enable" and the flag as the text "true" or "false".
		String value = Boolean.toString(mainLogicService.jdebug());
		log.info("{}: enable={}", StackTrace.getFuncName(), value);
		return ResponseHelper.getJson("enable", value);
	}
	
	@PostMapping("jdebug_config")
	ResponseEntity<?> jdebug_config_set(@RequestParam("enable") final boolean value) {
		log.info("{}: value={}", StackTrace.getFuncName(), value);
		mainLogicService.jdebug(value);
		return ResponseHelper.Ok();
	}
	
	@PostMapping("jdebug/{processId}/flush")
	ResponseEntity<?> jdebug_flush(@PathVariable("processId") String processId) {
		log.info("/jdebugFlush: processId={}", processId);
		try{
			// Failures, such as an unknown process id, become an error response instead of
			// propagating.
			mainLogicService.jdebugFlush(processId);
			return ResponseHelper.Ok();
		}	
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}
	}
	
	@GetMapping("")
	ResponseEntity<?> html() throws IOException {
		// The bare "core" path redirects to the static page core.html.
		return IOUtils.redirectTo("core.html");	
	}
	
	@GetMapping("result/{processId}")
	ResponseEntity<?> result(@PathVariable("processId") final String processId){
		return mainLogicService.resultResponseEntity(processId);		
	}	
	
	@GetMapping("messagebox/{processId}")
	ResponseEntity<?> messageBox_query(@PathVariable("processId") String processId){
		log.info("messageBox_query: processId={}", processId);	
		// The literal id "test" shows a warning message box through the service and returns its
		// boolean answer as plain text. Any other id returns that process's message box elements
		// as JSON.
		if(processId.equals("test")) {
			try{
				return ResponseHelper.Ok(
						String.valueOf(messageBoxService.warning(request, "Ok(true), иначе false")), 
						ContentType.TEXT_PLAIN);
			}	
			catch (Exception e) {
				log.error(StackTrace.getPrintStackTrace(e, getClass()));
				return ResponseHelper.error(e.getMessage());
			}	
		}
		
		try{				
			return ResponseHelper.getJson(MessageBox.getElements(processId));
		}	
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}				
	}
	
	@PostMapping("messagebox/{processId}/{result}")
	ResponseEntity<?> messageBox_result(@PathVariable("processId") String processId, 
			@PathVariable("result") String result) {
		log.info("messageBox_result: processId={}; value={}", processId, result);		
		try{
			// Stores the user's answer from the path for the waiting process identified by
			// processId.
			MessageBox.setResult(processId, result);
			return ResponseHelper.Ok();
		}	
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}
	}	
	
	@RequestMapping(
		path = "evaluate", 
		method = RequestMethod.POST, 
		consumes = "text/plain"
	)
	ResponseEntity<?> evaluate(
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final String bik, 	
			@RequestParam(value = "menupath", defaultValue = "") String menupath,	
			@RequestParam(value = "key_r", defaultValue = "") String key_r,
			@RequestParam(value = "debug", defaultValue = "false") boolean debug,  
	        @RequestBody String frm) {		
		// The request body, sent as text/plain, is the formula text that gets evaluated; the debug
		// flag is passed through unchanged.
		return mainLogicService.evaluate(getClientId(), code, date, bik, menupath, key_r, debug, frm);
	}
	
	@GetMapping("debug/{id}/go")
	ResponseEntity<?> debug_go(
			@PathVariable("id") final String id,
			@RequestParam(value = "pos", defaultValue = "-1") int pos){
		try {			
			// pos keeps its default of -1 when the caller omits it, and is passed to go unchanged.
			return ResponseHelper.getJson(AsyncProcessDebug.go(id, pos));
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}
	}
		
	@GetMapping("debug/{id}/var")
	ResponseEntity<?> debug_var_get(@PathVariable("id") String id){
		try {			
			return ResponseHelper.getJson(AsyncProcessDebug.var_get(id));
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}		
	}
	
	@PostMapping("debug/{id}/var")
	ResponseEntity<?> debug_var_set(@PathVariable("id") String id, @RequestBody String vars){	
		try {			
			return ResponseHelper.getJson(AsyncProcessDebug.var_set(id, vars));
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}				
	}
	
	@PutMapping("debug/{id}/var")
	ResponseEntity<?> debug_var_change(@PathVariable("id") String id, @RequestBody String vars){
		try {			
			AsyncProcessDebug.var_change(id, vars);
			return ResponseHelper.Ok();
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}						
	}
	
	@GetMapping("debug/{id}/printapp/{app}") 
	ResponseEntity<?> debug_print_app(@PathVariable("id") String id, @PathVariable("app") String app){
		try {			
			return ResponseHelper.getJson(AsyncProcessDebug.print_app(id,app));	
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}						
	}
	
	@GetMapping("tokens_template_filename") 
	ResponseEntity<?> tokens_template_filename() {
		return ResponseHelper.getJson(FileNameTemplate.getTokens());	
	}
	
	@GetMapping("tokens_invalid_symbols") 
	ResponseEntity<?> tokens_invalid_symbols() {
		return ResponseHelper.getJson(FileNameTemplate.getInvalidSymbols());	
	}	
	
	@GetMapping("file/{fileId}")
	ResponseEntity<?> file(
			@PathVariable("fileId") final String fileId, 
			@RequestParam(value = "line", defaultValue = "-1") int line, 			
			@RequestParam(value = "count", defaultValue = "-1") int count, 
			@RequestParam(value = "param1", required = false) String param1) {
		// A null lookup means the id is unknown and leads to the "not found" branch at the bottom.
		FileInfo fileInfo = FileStorage.getFileNameStorage(fileId);
		if(fileInfo!=null) {
			try{		
				//если line==-1 и сount==-1, то выкачиваем файл целиком
				if(line==-1 && count==-1) {
					File file = fileInfo.getFile(param1);				
					log.info("Выгрузка файла: {}", fileInfo.getFileName());
					return ResponseHelper.getFile(file, ContentType.APPLICATION_OCTET_STREAM, fileInfo.getFileName());
				}
				else
					if(line>0 && count>0) {
						log.debug("Построчная передача '{}', line={}, size={}", fileId, line, count);						
						// When the stored entry is not a page type, the cast throws
						// ClassCastException, which is reported below as "no line-by-line
						// transfer". That catch must come before the general Exception catch,
						// because Java rejects a subclass catch placed after its superclass.
						FileInfoPage fileInfoPage = ((FileInfoPage)fileInfo);
						return ResponseHelper.Ok(fileInfoPage.getFilePart(line, count), fileInfoPage.getContentType());				
					}
					else {
						// A parameter still at -1 is logged as null, so line=0 with count=-1 logs
						// "line=0; count=null".
						log.error("file.error: fileId={}; line={}; count={}", 
								fileId, line!=-1?line:null, count!=-1?count:null);
						return ResponseHelper.error("line и count должны быть целыми, положительными числами");	
					}			
			}
			catch (ClassCastException e) {			
				return ResponseHelper.error("Файл не поддерживает построчную передачу");	
			}
			catch (Exception e) {
				log.error(StackTrace.getPrintStackTrace(e, getClass()));
				return ResponseHelper.error(e.getMessage());		
			}
		}
		else {			
			log.error("file.error: файл не найден {}", fileId);
			return ResponseHelper.error("Файл не найден");	
		}		
	}
	
	@GetMapping("metadata/check") 
	ResponseEntity<?> metadata_check() {
		Boolean showOnClose = true;
		try(OperationTime ot = new OperationTime("metadata_check", showOnClose)){
			log.info("metadata_check.begin");
			MainLogic.loopback();	
			// A progress consumer is built only when debug logging is on; otherwise null is passed
			// to compile. Each report is formatted as done/total and percent, so (3, 10, 30.0)
			// logs "3/10 of 30.00%".
			Consumer<Triple<Integer, Long, Double>> consumer = log.isDebugEnabled()
				? new Consumer<Triple<Integer, Long, Double>>(){
					@Override
					public void accept(Triple<Integer, Long, Double> t) {
						log.debug(String.format("%d/%d of %.2f%%", t.getT1(), t.getT2(), t.getT3()));						
					}
				}
				: null;				
			// The compile result is returned as the JSON body with OK status.
			return ResponseHelper.Ok(CoreFactory.compile(false, consumer), ContentType.APPLICATION_JSON);
		}
		catch (Exception e) {
			showOnClose = false;
			log.error("metadata_check.error: {}", e.getMessage());
			return ResponseHelper.error(e.getMessage());
		}
	}	
	
	@PostMapping("metadata/check") 
	ResponseEntity<?> metadata_check(@RequestBody String formula) {
		try{
			// Non-breaking spaces are turned into ordinary spaces before the formula is checked.
			CoreFactory.check(StringUtils.replaceNonBreakingSpace2Space(formula));
			return ResponseHelper.Ok();
		}
		catch (ParseException pe){
			// A parse failure is not an HTTP error. Its message is sent with OK status as JSON,
			// while any other exception yields an error response.
			return ResponseHelper.Ok(pe.getMessage(), ContentType.APPLICATION_JSON);
		}
		catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}	
	}
	
	@GetMapping("metadata/functions") 
	ResponseEntity<?> metadata_functions() {
		// Serializes every constant of the function enumeration; the operators endpoint below does
		// the same for operators.
		return ResponseHelper.getJsonFromObjectSerialized(CoreFunc.values());
	}
	
	@GetMapping("metadata/operators") 
	ResponseEntity<?> metadata_operators() {
		return ResponseHelper.getJsonFromObjectSerialized(CoreOperator.values());
	}
	
	@GetMapping("version")
	ResponseEntity<?> version() {
		return ResponseHelper.Ok(MainLogic.getVERSION(), ContentType.TEXT_PLAIN);
	}
	
	@GetMapping("simpletype")
	ResponseEntity<?> simpleType(
			@RequestParam("xmlns") final String xmlns) {
		try{
			// Resolves the namespace to an XSD file name, then to a path, then reads its simple
			// types as JSON.
			return ResponseHelper.getJson(XMLHelper.getJsonSimpleType(
					XMLHelper.getPathNameXSD(XMLHelper.getXsdFileNameFromXmlNs(xmlns))));			
		} catch (Exception e) {
			return ResponseHelper.error(e.getMessage());
		}
	}
	
	/**
	 * bik is bound as an int, so a non-numeric value fails parameter binding before this body
	 * runs.
	 */
	@GetMapping("storage/{type}")
	ResponseEntity<?> storage(
			@PathVariable("type") final String type,
			@RequestParam("code") final String code, 
			@RequestParam("date") final String date, 
			@RequestParam("bik") final int bik, 	
			@RequestParam("key_r") final String key_r, 
			@RequestParam("elocode") final String elocode){
		try {			
			// Rights are checked first, against the PRINT function. A refusal throws into the
			// catch at the end, which logs every parameter.
			userRoleService.checkUserRights(code, 
					MainLogicServiceImpl.APIFunction.PRINT.ursFunc, elocode, date);
			switch (type) {
				case "data":
					// The date text is parsed with the UTC date format and bound as a
					// java.sql.Date.
					final ResultSet rs = MetaDAO.freeQueryR(
							"select STRCODE, VAL from LDV_FIN_DATAL where "
										+ "CODE=? and DATE_=? and BIK=? and KEY_R=?"
										+ " order by STRCODE", 
						code, new Date(SysUtils.dfUTC_DATE.parse(date).getTime()), 
															bik, key_r); 
					// isBeforeFirst is true only when at least one row exists. In that case the
					// result set is not closed here; the stream below owns it and releases it in
					// close. With no rows it is closed at once and an empty OK is returned.
					if(rs.isBeforeFirst()) {
						// строки выдаются как "STRCODE VAL", разделённые переводом строки
						return ResponseHelper.Ok(new InputStream() {

							// Read once per stream: columns are taken as raw bytes, or as strings
							// encoded to UTF-8.
							private final boolean SUPPORTS_GET_BYTES_PSD = Config.getSupportGetBytesPsd();		
							
							private byte[] strcode;
							private byte[] val;						
							private int pos = 0;
							// length -1 means no row has been fetched yet and 0 means the rows are
							// exhausted; otherwise it is the current row's byte count, separator
							// included.
							private int length = -1;
							
							// Trace for STRCODE "A1" and VAL "5": length is 2+1+1=4. pos 0 and 1
							// give 'A' and '1'. pos 2 equals strcode.length and gives a space. pos
							// 3 gives val[4-2-2], which is '5'. At pos 4 the next row is loaded,
							// and a newline is returned only if a row exists. The body is
							// therefore "A1 5\nB2 7", with no trailing newline.
							@Override
							public int read() throws IOException {
								if(length <= 0)
									if(length==0)
										return -1;
									else
										read0();
								if(length==0)
									return -1;
								if(pos<length) {
									if(pos<strcode.length)
										return 0xff&strcode[pos++];
									else{							
										// The post-increment makes pos one past the byte being
										// read, which is why the index below subtracts 2 rather
										// than 1.
										if(pos++==strcode.length)
											return 0x20;
										else							
											return 0xff&val[pos-strcode.length - 2];
									}
								}	
								else {
									read0();
									if(strcode!=null)
										return 0x0a;
									else
										return -1;
								}	
							}
							
							@Override
							public void close() throws IOException {					
								// Closing the stream is the only place where the result set of a
								// non-empty query is released.
								MetaDAO.Close(rs);
							}
							
							private void read0() throws IOException {
								try {
									if(rs.next()) {
										// Resets pos to 0 for the new row and sets length to cover
										// strcode, one space and val.
										strcode = SUPPORTS_GET_BYTES_PSD ? rs.getBytes(1): rs.getString(1).getBytes(SysUtils.csUTF8) ;
										val = SUPPORTS_GET_BYTES_PSD ? rs.getBytes(2): rs.getString(2).getBytes(SysUtils.csUTF8) ;
										pos = 0;
										length = strcode.length + 1 + val.length;
									}	
									else 
										length = 0;
								} catch (Exception e) {
									// read may only throw IOException, so database errors are
									// wrapped.
									throw new IOException(e);
								}
							}							
						}, ContentType.TEXT_PLAIN);
					}	
					else {
						MetaDAO.Close(rs);
						return ResponseHelper.Ok();
					}
				case "count":
					// Counts the same rows that "data" would stream, using the same filter, and
					// returns the number as plain text.
					return ResponseHelper.Ok(String.valueOf(MetaDAO.queryLong(
							"select count(*) from LDV_FIN_DATAL where CODE=? and DATE_=? and BIK=? and KEY_R=?", 
							code, new Date(SysUtils.dfUTC_DATE.parse(date).getTime()), bik, key_r)), ContentType.TEXT_PLAIN);
				default:
					// Every case returns, so no break is needed; an unknown type yields an error
					// naming it.
					return ResponseHelper.error("Неизвестный тип: " + type);
			}			
		}
		catch (Exception e) {
			log.error("storage: type={}; code={}; date={}; bik={}; key_r={}; elocode={}; {}", 
					type, code, date, bik, key_r, elocode, StackTrace.getPrintStackTrace(e, getClass()));
			return ResponseHelper.error(e.getMessage());
		}		
	}
	
	@PostMapping("storage/nsi")
	ResponseEntity<?> storage_nsi(
			@RequestParam(value = "date", required = false) final String date, 
			@RequestParam(value = "bik", required = false) final String bik, 
			@RequestParam(value = "regnom", required = false) final String regnom, 
			@RequestBody String sql){
		try {
			// %date, %bik and %regnom given are bound as parameters: a date (typed as the date literal
			// was), a number, or the text itself where the SQL quotes the mark ('%regnom')
			final List<Object> params = new ArrayList<>();
			// Group 1 is an optional quote, and the backreference \1 requires the same quote after
			// the mark. As a result, '%regnom' and %bik both match, and the quotes are consumed
			// along with the mark. Parameters are added in match order, which is the order of the
			// "?" marks. For example, "b=%bik and r='%regnom'" with bik=123 and regnom=77 becomes
			// "b=? and r=?" with the parameters 123L and "77".
			sql = Pattern.compile("('?)%(date|bik|regnom)\\1").matcher(sql).replaceAll(m -> {
				final String mark = m.group(2);
				final String value = mark.equals("date") ? date : mark.equals("bik") ? bik : regnom;
				if(value==null || value.length()==0)
					return Matcher.quoteReplacement(m.group());
				if(mark.equals("date")) {
					// The date check comes before the quote check, so quoted and bare %date both
					// become a cast. Date.valueOf accepts only yyyy-[m]m-[d]d text and otherwise
					// throws; the exception is caught below.
					params.add(Date.valueOf(value));
					return "cast(? as date)";
				}
				// A bare mark needs numeric text, because Long.valueOf throws
				// NumberFormatException otherwise. A quoted mark binds the text as given.
				params.add(m.group(1).isEmpty() ? Long.valueOf(value) : value);
				return "?";
			});
			// The rewritten SQL and the ordered parameters go to StorageNsi, which is returned as
			// a plain text body.
			return ResponseHelper.Ok(new StorageNsi(sql, params.toArray()), ContentType.TEXT_PLAIN);
		}
		catch (Exception e) {
			log.error("storage.nsi: {}", StackTrace.getPrintStackTrace(e, getClass()));
			return ResponseHelper.error(e.getMessage());
		}
	}
	
	@GetMapping("storage/appl/{code}")
	ResponseEntity<?> storage_appl(@PathVariable("code") final String code){
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryR(
					"select NAME, ANUMBER, REGLAMENT, B_DATE, ATYPE, ADD_INFO from LDV_FIN_APPL where CODE=? order by B_DATE", code); 
			if(resultSet.isBeforeFirst()) {
				final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
				final int columnCount = resultSetMetaData.getColumnCount(); 
				final JsonStringBuilder json = new JsonStringBuilder().beginArray();
				while (resultSet.next()) {					
					json.begin();
					for (int colnum=1; colnum<=columnCount; colnum++) {
						Object obj = resultSet.getObject(colnum);
						// Column 4 is B_DATE in the select list. It is formatted as yyyy-MM-dd and
						// relies on getObject returning a java.util.Date or one of its subclasses.
						if(colnum==4)
							obj = dateFormat.format((java.util.Date)obj);
						// Each JSON key is the column label, so the keys follow the select list:
						// NAME, ANUMBER and so on.
						json.append(resultSetMetaData.getColumnLabel(colnum), obj);
					}	
					json.end();
				}	
				return ResponseHelper.getJson(json.endArray());
			}	
			else 
				return ResponseHelper.getJson("[]");
		}
		catch (SQLException e) {
			log.error("storage.appl: code={}; {}", code, StackTrace.getPrintStackTrace(e, getClass()));
			return ResponseHelper.error(e.getMessage());
		}
		finally {
			// Runs on every return path. resultSet is still null if freeQueryR threw before
			// assigning it.
			MetaDAO.Close(resultSet);
		}
	}
	
	@PostMapping("saver")
	ResponseEntity<?> saver_create(@RequestBody String json){
		try {
			// DataSaver receives a callback that checks the TRANSFORM right for an elocode, plus
			// the notification service. The returned id is what the chunk, save and delete
			// endpoints below take.
			return ResponseHelper.getJson("id", DataSaver.create(json,  
				elocode -> userRoleService.checkUserRights(elocode, 
						MainLogicServiceImpl.APIFunction.TRANSFORM.ursFunc),
				notificationService));			
		}
		catch (Exception e) {
			return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
		}
	}
	
	@PostMapping("saver/{id}")
	ResponseEntity<?> saver_chunk(
			@PathVariable("id") String id, 
			@RequestBody String data){
		try {
			// Each call hands one piece of body text to the saver named by id.
			DataSaver.chunk(id, data);
			return ResponseHelper.Ok();			
		}
		catch (Exception e) {
			return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
		}
	}	
	
	@DeleteMapping("saver/{id}")
	ResponseEntity<?> saver_delete(@PathVariable("id") String id) {
		try {
			DataSaver.delete(id);
			return ResponseHelper.Ok();
		}
		catch (Exception e) {
			return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
		}
	}
	
	@PutMapping("saver/{id}")
	ResponseEntity<?> saver_save(@PathVariable("id") String id){
		try {
			DataSaver.save(id);
			return ResponseHelper.Ok();
		}
		catch (Exception e) {
			return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
		}
	}	
	
	/**
	 * A client id that is null or empty throws InvalidParameterExceptionEx; the handler near the
	 * top of the class turns it into an error response.
	 */
	private String getClientId() {
		String clientId = RequestHelper.getClientId(request);
		if(clientId!=null && !clientId.isEmpty())
			return clientId;
		else
			throw new InvalidParameterExceptionEx("Отсутствует идентификатор клиента");
	}
}
