/*
 * Serves REST endpoints under "report" that upload, download, list, rename, copy, delete and
 * restore report files, and commit or drop pending changes, for one bik/date/code location. Each
 * handler wraps its work in a Callback and passes it to an execute overload. The overload adds a
 * log label and calls execute0, which runs the user-rights check, builds a fresh ReportFileService
 * for the location and then applies the callback. Every exception raised along that path becomes a
 * ResponseHelper.error response carrying the exception message, so no handler lets an exception
 * escape.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.services.IOUtils;
import ru.ixravik.delta.services.ResponseHelper;

@RestController
@RequestMapping("report")
class ReportFileController {
	
	private static final Logger log = LoggerFactory.getLogger(ReportFileController.class);
	
    /**
     * Bound from the "action" request parameter by constant name, so clients send the lowercase
     * words confirm, discard or clear.
     */
    private enum Action{confirm,discard,clear}
    
    @Autowired
    private UserRoleService userRoleService;
	
	@GetMapping("")
    private ResponseEntity<?> html() throws IOException {
		return IOUtils.redirectTo("file.html");
	}

	/**
	 * Stores the upload as a pending change; it only becomes part of the committed files after a
	 * confirm action on POST files/{bik}/{date}/{code}.
	 */
	@PostMapping({"file/{bik}/{date}/{code}"})
	private ResponseEntity<?> upload(@PathVariable("bik") String bik,
			@PathVariable("date") String date,
			@PathVariable("code") String code,
	        @RequestParam("file") final MultipartFile multipartFile,
	        @RequestParam("filename") final String fileName,
	        @RequestParam("filedate") final long fileDate,
	        @RequestParam("elocode") String elocode) {

        // The service treats an empty file in its pending area as a deletion marker, so a
        // zero-length upload is refused here rather than stored as one.
        if( multipartFile.getSize() == 0) {
        	return ResponseHelper.error("Передан пустой файл");
        }
        
        return execute(bik, date, code, elocode, fileName,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
	                   // The service hands this consumer its pending directory, after it has
	                   // checked that the name is free and created the directory when needed.
	                   fileService.upload(fileName, new Consumer<File>() { @Override public void accept(File tempPath) {
	                           try {
								// The modification time is set from the client's "filedate"
								// parameter on whatever transferFrom returns.
								IOUtils.transferFrom(multipartFile, tempPath, fileName).setLastModified(fileDate);
							} catch (IOException ioe) {
								// Lets the IOException pass through Consumer.accept, which cannot
								// declare it; execute0's catch of Exception still turns it into an
								// error response.
								throw sneakyThrow(ioe);
							}
	                   }});
	                   return ResponseHelper.Ok();
	           }});
	}
	
	@GetMapping({"file/{bik}/{date}/{code}/{name}"})
	private ResponseEntity<?> download(@PathVariable("bik") String bik,
			@PathVariable("date") String date,
			@PathVariable("code") String code,
	        @PathVariable("name") String fileName,
	        @RequestParam("elocode") String elocode) {
        
        return execute(bik, date, code, elocode, fileName,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
	           	// The service resolves the name against its merged listing, so a pending version
	           	// of the file is served in place of the committed one.
	           	return ResponseHelper.getFile(fileService.getPath(fileName), ContentType.APPLICATION_OCTET_STREAM);
	           }});
	}

	@DeleteMapping({"file/{bik}/{date}/{code}/{name}"})
	private ResponseEntity<?> delete(@PathVariable("bik") String bik,
			@PathVariable("date") String date,
			@PathVariable("code") String code,
	        @PathVariable("name") String fileName,
	        @RequestParam("elocode") String elocode) {
        
        return execute(bik, date, code, elocode, fileName,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
	                   fileService.delete(fileName);
	                   return ResponseHelper.Ok();
	           }});
	}

	@PostMapping({"restore/{bik}/{date}/{code}/{name}"})
	private ResponseEntity<?> restore(@PathVariable("bik") String bik,
			@PathVariable("date") String date,
			@PathVariable("code") String code,
	        @PathVariable("name") String fileName,
	        @RequestParam("elocode") String elocode) {
        
        return execute(bik, date, code, elocode, fileName,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
                   fileService.restore(fileName);
                   return ResponseHelper.Ok();
	           }});
	}

	/**
	 * The "target" parameter must have the form bik/date/code/name, which the service splits on
	 * "/".
	 */
	@PostMapping({"copy/{bik}/{date}/{code}/{name}"})
    private ResponseEntity<?> copy(@PathVariable("bik") String bik,
    		@PathVariable("date") String date,
    		@PathVariable("code") String code,
            @PathVariable("name") String fileName,
            @RequestParam("target") final String target,
    		@RequestParam("elocode") String elocode) {
	
        return execute(bik, date, code, elocode, fileName,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
	        	    log.info("target: {}",target);
                   fileService.copy(fileName,target);
	               return ResponseHelper.Ok();
	           }});
    }

    @PostMapping({"rename/{bik}/{date}/{code}/{name}"})
    private ResponseEntity<?> rename(@PathVariable("bik") String bik,
    		@PathVariable("date") String date,
    		@PathVariable("code") String code,
            @PathVariable("name") String fileName,
            @RequestParam("target") final String target,
    		@RequestParam("elocode") String elocode) {

        return execute(bik, date, code, elocode, fileName,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
	           	 log.info("target: {}",target);
                    fileService.rename(fileName,target);
                    return ResponseHelper.Ok();
	           }});
	}
    
    @GetMapping({"files/{bik}/{date}/{code}"})
    private ResponseEntity<?> files(@PathVariable("bik") String bik,
    		@PathVariable("date") String date,
    		@PathVariable("code") String code,
    		@RequestParam("elocode") String elocode) {
        
        return execute(bik, date, code, elocode,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
	        	    return ResponseHelper.getJson(fileService.files());
	           }});
    }
    
    @FunctionalInterface
	private interface Callback { ResponseEntity<?> apply(ReportFileService fileService) throws IOException;}

    /**
     * Applies one action to the whole location: confirm commits pending changes, discard drops
     * them and clear wipes committed and pending files alike.
     */
    @PostMapping({"files/{bik}/{date}/{code}"})
    private ResponseEntity<?> files(@PathVariable("bik") String bik,
    		@PathVariable("date") String date,
    		@PathVariable("code") String code,
            @RequestParam("action") final Action action,
    		@RequestParam("elocode") String elocode) {
    	
        return execute(bik, date,code, elocode, action,
	           new Callback() { @Override public ResponseEntity<?> apply(ReportFileService fileService) throws IOException {
                   switch(action) {
                       case clear:   fileService.clear();
                           break;
                       case confirm: fileService.confirm();
                           break;
                       case discard: fileService.discard();
                           break;
                   }
                   return ResponseHelper.Ok();
	           }});
    }
    
	/**
	 * The paramName/paramValue pair only feeds the log line; the callback holds all per-endpoint
	 * behaviour.
	 */
	private ResponseEntity<?> execute0(String bik, String date, String code, String elocode, String paramName, String paramValue,
			Callback callback) {
        // With paramName "filename" and paramValue "a.xml", the log line ends in "
        // filename=a.xml"; with a null paramName the suffix is empty.
        log.info("{}: bik={}; date={}; code={}; elocode={};{}", StackTrace.getFuncNameUpLevel2(), bik, date, code, elocode, (paramName == null ? "" : ' ' + paramName + '=' + paramValue));

        try {
            // The rights check runs before the service is constructed, so bik/date/code are
            // validated only after rights have been checked.
            userRoleService.checkUserRights(code, MainLogicServiceImpl.APIFunction.PRINT.ursFunc, elocode, date);

            // The constructor rejects a malformed date or a path-like bik, date or code with
            // InvalidParameterException, which the catch below reports.
            return callback.apply(new ReportFileService(bik, date, code));

        } catch (Exception e) {
            // Logs the full stack trace, then returns only the message to the client.
            log.error(StackTrace.getPrintStackTrace(e,ReportFileController.class));
        	return ResponseHelper.error(e.getMessage());
        }
    }

    /**
     * Overload for per-file endpoints, which logs the file name.
     */
    private ResponseEntity<?> execute(String bik, String date, String code, String elocode, String fileName,
            Callback callback) {
		return execute0(bik, date, code, elocode, "filename", fileName, callback);
	}

    /**
     * Overload for the action endpoint, which logs the action name.
     */
    private ResponseEntity<?> execute(String bik, String date, String code, String elocode, Action action,
            Callback callback) {
    	return execute0(bik, date, code, elocode, "action", action.toString(), callback);
	}

	/**
	 * Overload for endpoints with no extra parameter to log.
	 */
	private ResponseEntity<?> execute(String bik, String date, String code, String elocode, Callback callback) {
        return execute0(bik, date, code, elocode, null, null, callback);
	}

	// rethrows a checked exception unchanged from a method that cannot declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
