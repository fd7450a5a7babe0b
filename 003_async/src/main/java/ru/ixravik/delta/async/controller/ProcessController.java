/*
 * REST endpoints under /async for inspecting and managing background processes through
 * ProcessService. They list processes, read or delete one, cancel it, read or set its
 * waiting-for-response flag, report whether it exited, and fetch its result. Each handler
 * delegates to the service and wraps the outcome in a ResponseEntity. Handlers that check for an
 * unknown id answer 204 No Content rather than 404, and the status endpoints answer with plain
 * "Yes" or "No".
 */
package ru.ixravik.delta.async.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.async.model.ProcessData;
import ru.ixravik.delta.async.service.impl.ProcessService;

@RestController
@RequestMapping("/async")
public class ProcessController {
    private static final Logger log = LoggerFactory.getLogger(ProcessController.class);

    @Autowired
    private ProcessService processService;


    @GetMapping("/process")
    public ResponseEntity<?> processList(){
        log.info("Request process list");
        List<ProcessData> processes =  processService.getProcessList();
        // processes is assumed non-null; a null list from the service would fail here.
        log.info("Request process list, Return {}", processes.size());
        return new ResponseEntity<>(processes, HttpStatus.OK);
    }

    @DeleteMapping("/process")
    public ResponseEntity<?> deleteProcessList(){
        log.info("Request delete process list");
        // The list returned is read after the deletion, so the response shows what remains.
        processService.deleteAllExited();
        List<ProcessData> processes =  processService.getProcessList();
        log.info("Request delete process list, Return {}", processes.size());
        return new ResponseEntity<>(processes, HttpStatus.OK);
    }

    @GetMapping("/process/{processId}")
    public ResponseEntity<?> getProcess(@PathVariable(name = "processId") String processId){
        log.info("Request process with Id: {}", processId);
        ProcessData process =  processService.getProcessData(processId);
        // An unknown id yields an empty 204, not an error status.
        if (process == null) return  new ResponseEntity<>(HttpStatus.NO_CONTENT);
        return new ResponseEntity<>(process, HttpStatus.OK);
    }

    @DeleteMapping("/process/{processId}")
    public ResponseEntity<?> deleteProcess(@PathVariable(name = "processId") String processId){
        log.info("Request delete process with Id: {}", processId);
        String result =  processService.deleteExited(processId);
        // A null outcome from deleteExited is reported as 204; any other string is returned as the
        // body.
        if (result == null) {
            return  new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @PutMapping("/process/{processId}")
    public ResponseEntity<?> cancelProcess(@PathVariable(name = "processId") String processId){
        log.info("Request cancel process with Id: {}", processId);
        // Existence is checked and the title captured before cancelling, so the message can name
        // the process even if cancellation removes its data.
        ProcessData process =  processService.getProcessData(processId);
        if (process == null) {
            return  new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
        processService.cancelProcess(processId);
        return new ResponseEntity<>(process.getProcessTitle()+" with Id "+processId+" canceled", HttpStatus.OK);
    }

    @GetMapping("/process/suspended/{processId}")
    public ResponseEntity<?> isSuspendedProcess(@PathVariable(name = "processId") String processId){
        log.info("Request suspended process with Id: {}", processId);
        // The service's boolean becomes plain text; this handler does no existence check of its
        // own.
        return new ResponseEntity<>(processService.getWaitResponse(processId) ? "Yes" : "No", HttpStatus.OK);
    }

    @PutMapping("/process/suspended/{processId}")
    public ResponseEntity<?> setSuspendedProcess(@PathVariable(name = "processId") String processId,
                                                 @RequestParam(value="waiting", required = false, defaultValue = "false") boolean waiting) {
        String waitState = waiting ? "Yes" : "No";
        log.info("Request set vsuspended process with Id: {} - {}", processId, waitState);
        processService.setWaitResponse(processId, waiting);
        // The reply echoes the requested state, not a value read back from the service.
        return new ResponseEntity<>(waitState, HttpStatus.OK);
    }

    @GetMapping("/process/exited/{processId}")
    public ResponseEntity<?> isExitedProcess(@PathVariable(name = "processId") String processId){
        log.info("Request exited process with Id: {}", processId);
        return new ResponseEntity<>(processService.isExited(processId) ? "Yes" : "No", HttpStatus.OK);
    }

    @GetMapping("/process/result/{processId}")
    public ResponseEntity<?> getProcessResult(@PathVariable(name = "processId") String processId){
        log.info("Request result process with Id: {}", processId);
        // Whatever getResult returns is sent with 200, even when it is null.
        return new ResponseEntity<>(processService.getResult(processId), HttpStatus.OK);
    }
}
