/*
 * Receives log lines from a browser UI and writes them to the server log. A GET on the "ui" root
 * returns what IOUtils.redirectTo builds for "ui.html". A POST of plain text to "ui/logger/{type}"
 * picks a log level from the path segment, prefixes the text with a client id that RequestHelper
 * takes from the current request, and answers with ResponseHelper.Ok.
 */
package ru.ixravik.delta.common;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.services.IOUtils;
import ru.ixravik.delta.services.RequestHelper;
import ru.ixravik.delta.services.ResponseHelper;

@RestController
@RequestMapping("ui")
class UILogger {
    private static final Logger log = LoggerFactory.getLogger(UILogger.class);

    /**
     * Spring injects a proxy here that resolves to the request being handled, so getMessage reads
     * the caller of each logger call.
     */
    @Autowired
    private HttpServletRequest request;

    private enum LoggerType {ERROR, WARNING, INFO, DEBUG, TRACE}


    @GetMapping(path = "", produces = MediaType.TEXT_HTML_VALUE + ";charset=UTF-8")
    ResponseEntity<?>html() throws IOException {
        return IOUtils.redirectTo("ui.html");
    }

    @PostMapping(path = "logger/{type}", consumes = MediaType.TEXT_PLAIN_VALUE)
    ResponseEntity<?> logger(
            @PathVariable(value = "type") LoggerType type,
            @RequestBody String msg
    ) {
        // Spring converts the path segment to a LoggerType constant by name before this runs;
        // TRACE is the one constant left for the final branch.
        if (LoggerType.INFO.equals(type)) log.info(getMessage(msg));
        else
        if (LoggerType.WARNING.equals(type)) log.warn(getMessage(msg));
        else
        if (LoggerType.ERROR.equals(type)) log.error(getMessage(msg));
        else
        if (LoggerType.DEBUG.equals(type)) log.debug(getMessage(msg));
        else
            log.trace(getMessage(msg));
        return ResponseHelper.Ok();
    }

    /**
     * Example: client id "c1" and body "clicked" give "clientId:c1 clicked".
     */
    private String getMessage(final String msg) {
        return String.format("clientId:%s %s", RequestHelper.getClientId(request), msg);
    }
}
