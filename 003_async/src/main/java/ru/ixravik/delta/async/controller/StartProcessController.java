/*
 * REST endpoints under /run/process that start the two sample jobs through AsyncProcessService and
 * answer with the new process id. Request parameters are packed into an immutable map that becomes
 * the job's arguments. A failure to start, signalled by AsyncProcessException, is returned as its
 * message with an error status.
 */
package ru.ixravik.delta.async.controller;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.app.service.NsiProcess;
import ru.ixravik.delta.async.app.service.WaitProcess;
import ru.ixravik.delta.async.service.AsyncProcessService;

@RestController
@RequestMapping("/run/process")
public class StartProcessController {
    private static final Logger log = LoggerFactory.getLogger(StartProcessController.class);

    @Autowired
    private AsyncProcessService asyncProcessService;
    @Autowired
    WaitProcess waitProcess;
    @Autowired
    NsiProcess nsiProcess;

    @PutMapping("/wait")
    public ResponseEntity<?> runWaitProcess(@RequestParam(value="delay", required = false, defaultValue = "10") long delay,
                                            @RequestParam(value="break", required = false, defaultValue = "0") int breakAfter,
                                            @RequestParam(value="exc", required = false, defaultValue = "0") int excAfter,
                                            @RequestParam(value="wait", required = false, defaultValue = "0") int waitAfter,
                                            @RequestParam(value="read", required = false, defaultValue = "false") boolean read,
                                            @RequestParam(value="daemon", required = false, defaultValue = "false") boolean daemon) {
        // The daemon flag is not logged and is not passed to the job; it only chooses the service
        // method.
        log.info("Request run wait process with delay/break/exc/wait/read: {}/{}/{}/{}/{}", delay, breakAfter, excAfter, waitAfter, read);
        String processId = null;
        try {
            if (daemon) {
                processId = asyncProcessService.runAsyncProcessDaemon(
                        waitProcess, Map.of("delay", delay, "break", breakAfter, "exc", excAfter, "wait", waitAfter, "read", read));
            } else {
                processId = asyncProcessService.runAsyncProcess(
                        waitProcess, Map.of("delay", delay, "break", breakAfter, "exc", excAfter, "wait", waitAfter, "read", read));
            }
        } catch (AsyncProcessException e) {
            // A start failure answers 507 Insufficient Storage with the exception message.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INSUFFICIENT_STORAGE);
        }
        return new ResponseEntity<>(processId, HttpStatus.OK);
    }

    @PutMapping("/nsi")
    public ResponseEntity<?> runNsiProcess(@RequestParam("filename") String filename) {
        log.info("Request run nsi process with filename: {}", filename);
        String processId = null;
        try {
            processId = asyncProcessService.runAsyncProcess(nsiProcess, Map.of("filename", filename));
        } catch (AsyncProcessException e) {
            // A start failure for this job answers 404 with the exception message.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(processId, HttpStatus.OK);
    }
}
