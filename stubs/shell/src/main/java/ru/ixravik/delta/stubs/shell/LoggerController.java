package ru.ixravik.delta.stubs.shell;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Part of the shell stand-in: the shell's action journal (/logger/api). An action begins with its
 * type and gets an id, collects events and ends with a state; all of it is kept in memory.
 */
@RestController
@RequestMapping("/logger/api")
public class LoggerController {

    private static final Logger log = LoggerFactory.getLogger(LoggerController.class);

    private final Map<Long, ObjectNode> actions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final ObjectMapper mapper;

    public LoggerController(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @GetMapping("/log-action-begin")
    public Long begin(@RequestParam String actionTypeId, @RequestParam(required = false) String msg,
                      @RequestParam(required = false) String extName, @RequestParam(required = false) String version,
                      @RequestParam(required = false) String remoteHost) {
        long id = ids.incrementAndGet();
        ObjectNode action = mapper.createObjectNode().put("id", id).put("actionTypeId", actionTypeId).put("msg", msg)
                .put("extName", extName).put("version", version).put("remoteHost", remoteHost)
                .put("dateBegin", LocalDateTime.now().toString());
        action.putArray("events");
        actions.put(id, action);
        log.info("action {} begin: {} {}", id, actionTypeId, msg);
        return id;
    }

    @PostMapping("/log-action-end")
    public ResponseEntity<Void> end(@RequestParam Long actionId, @RequestParam(required = false) String msg,
                                    @RequestParam Integer actionStateId) {
        ObjectNode action = actions.get(actionId);
        if (action == null) {
            return ResponseEntity.notFound().build();
        }
        action.put("endMsg", msg).put("actionStateId", actionStateId).put("dateEnd", LocalDateTime.now().toString());
        log.info("action {} end: state {} {}", actionId, actionStateId, msg);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/log-event")
    public ResponseEntity<Void> event(@RequestParam Long actionId, @RequestParam(required = false) String source,
                                      @RequestParam(required = false) String msg, @RequestParam Integer eventStateId) {
        ObjectNode event = mapper.createObjectNode().put("msg", msg).put("source", source).put("state", eventStateId);
        return addEvents(actionId, mapper.createArrayNode().add(event));
    }

    /**
     * Body: {actionId, events: [{msg, source, state}]}.
     */
    @PostMapping("/log-events")
    public ResponseEntity<Void> events(@RequestBody JsonNode body) {
        return addEvents(body.path("actionId").asLong(), (ArrayNode) body.withArray("events"));
    }

    private ResponseEntity<Void> addEvents(Long actionId, ArrayNode events) {
        ObjectNode action = actions.get(actionId);
        if (action == null) {
            return ResponseEntity.notFound().build();
        }
        synchronized (action) {
            action.withArray("events").addAll(events);
        }
        events.forEach(e -> log.info("action {} event: {}", actionId, e));
        return ResponseEntity.ok().build();
    }

    /**
     * The action type the action began with, as plain text (e.g. FOIV_TA_SEND).
     */
    @GetMapping(value = "/get-log-action-type-id", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> actionType(@RequestParam Long id) {
        ObjectNode action = actions.get(id);
        return action == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(action.path("actionTypeId").asText());
    }
}
