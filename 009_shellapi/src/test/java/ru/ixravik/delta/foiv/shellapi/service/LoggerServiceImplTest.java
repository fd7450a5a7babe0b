/*
 * Runs LoggerServiceImpl against a JDK HttpServer that records every request under /logger/api.
 * The server answers each path with a status that a test can override, and hands out action ids
 * from its request counter. A mocked ConfigService points the service's shell URIs at that server.
 * The static ActionStorage buffer is drained before each test. The tests pin the wire form of each
 * request, the false or null results on error statuses or a null id, and the begin, events, end
 * order in which buffered actions are flushed.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.shellapi.model.logger.ActionStorage;

/**
 * The logger client against a small HTTP responder standing for the shell's /logger/api, and the
 * start-up action buffer (ActionStorage) that is flushed through it.
 */
class LoggerServiceImplTest {

    /** One request as the responder saw it. */
    record Call(String method, String path, String query, String body) {
        /** Query parameters of a GET, or the fields of a form (url-encoded or multipart) body. */
        Map<String, String> form() {
            Map<String, String> res = new ConcurrentHashMap<>();
            // A GET carries its fields in the raw query string, and every other method in the
            // body; a null source is matched as an empty string.
            String src = "GET".equals(method) ? query : body;
            Matcher part = MULTIPART_FIELD.matcher(src == null ? "" : src);
            // The multipart branch is taken only when the pattern finds at least one field; a
            // url-encoded body such as "actionId=41&actionStateId=3" has no name="..." part and
            // falls through to the split below.
            if (!"GET".equals(method) && part.find()) {
                // do-while, because the find() in the condition above has already moved onto the
                // first field and a plain while loop would skip it.
                do res.put(part.group(1), part.group(2)); while (part.find());
            } else if (src != null) {
                for (String pair : src.split("&")) {
                    // Limit 2 keeps any further '=' inside the value; a pair without '=' maps to
                    // an empty string, and only values are URL-decoded.
                    String[] kv = pair.split("=", 2);
                    res.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            return res;
        }
    }

    /**
     * Captures one multipart field: the name from the header line ending in name="...", any
     * further header lines skipped, then the value after the blank line up to the next CRLF and
     * "--". DOTALL with the lazy group stops a multi-line value at the first boundary, e.g.
     * name="msg"\r\n\r\nфайл А\r\n--b yields msg=файл А.
     */
    private static final Pattern MULTIPART_FIELD =
            Pattern.compile("name=\"([^\"]+)\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);

    private HttpServer server;
    /**
     * Thread-safe list because the server's handler thread appends while the test thread reads.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Status answered per path; 200 when absent. */
    private final Map<String, Integer> status = new ConcurrentHashMap<>();
    private LoggerServiceImpl loggerService;

    @BeforeEach
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/logger/api", exchange -> {
            URI uri = exchange.getRequestURI();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(new Call(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(), body));
            String path = uri.getPath().substring("/logger/api".length());
            int code = status.getOrDefault(path, 200);
            byte[] answer = switch (path) {
                // The id is 40 plus the request count including this one: the first request of a
                // test yields 41, and in the buffered flush the second begin is the fourth
                // request, giving 44.
                case "/log-action-begin" -> String.valueOf(40 + calls.size()).getBytes();
                case "/get-log-action-type-id" -> "foiv_ta_send".getBytes();
                default -> new byte[0];
            };
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();

        ConfigService configService = mock(ConfigService.class);
        // Each shell path the service asks for becomes a URI on the local responder.
        when(configService.makeShellUri(anyString())).thenAnswer(a -> URI.create(base + a.getArgument(0)));
        when(configService.getPluginVersion()).thenReturn("1.2.3");
        loggerService = new LoggerServiceImpl();
        ReflectionTestUtils.setField(loggerService, "configService", configService);
        ReflectionTestUtils.setField(loggerService, "securityService", new SecurityService(configService));
        // ActionStorage is static and outlives a test; flushing it into a mock LoggerService
        // empties it without sending anything here.
        ActionStorage.pushAndClear(mock(LoggerService.class));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private List<Call> callsTo(String path) {
        // Matches the end of the full path, so "/log-event" does not pick up "/log-events"
        // requests.
        return calls.stream().filter(c -> c.path().endsWith(path)).toList();
    }

    @Test
    void actionRecordsReachTheShellInTheirWireForm() throws Exception {
        Long id = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, "файл А");
        assertThat(id).isEqualTo(41L);
        Map<String, String> begin = calls.get(0).form();
        // The action type travels as the enum name, and the version is the one the mocked
        // ConfigService returns.
        assertThat(begin).containsEntry("actionTypeId", "FOIV_TA_SEND").containsEntry("msg", "файл А")
                .containsEntry("extName", "ФОИВ").containsEntry("version", "1.2.3");

        assertThat(loggerService.logEvent(id, "событие", "источник", EventStates.WARNING)).isTrue();
        // EventStates.WARNING goes out as the numeric code 2.
        assertThat(callsTo("/log-event").get(0).form()).containsEntry("actionId", "41")
                .containsEntry("eventStateId", "2").containsEntry("source", "источник");

        assertThat(loggerService.logEventList(id, List.of(new Event("e1", "s1", EventStates.EXECUTED)))).isTrue();
        // The batch is a JSON body rather than form fields, with each event's state given as the
        // enum name.
        JsonNode events = new ObjectMapper().readTree(callsTo("/log-events").get(0).body());
        assertThat(events.get("actionId").asLong()).isEqualTo(41L);
        assertThat(events.get("events").get(0).get("msg").asText()).isEqualTo("e1");
        assertThat(events.get("events").get(0).get("state").asText()).isEqualTo("EXECUTED");

        assertThat(loggerService.logActionEnd(id, "готово", ActionStates.EXECUTED)).isTrue();
        // ActionStates.EXECUTED goes out as code 3.
        assertThat(callsTo("/log-action-end").get(0).form()).containsEntry("actionId", "41")
                .containsEntry("actionStateId", "3").containsEntry("msg", "готово");

        // The responder answers the type query with "foiv_ta_send", which the service maps to
        // FOIV_TA_SEND.
        assertThat(loggerService.getActionById(id)).isEqualTo(PluginActions.FOIV_TA_SEND);
    }

    @Test
    void failedBeginOrRefusedRecordsAreReportedAndSendNothingMore() {
        status.put("/log-action-begin", 500);
        assertThat(loggerService.logActionBegin(PluginActions.FOIV_TA_SEND)).isNull();
        int before = calls.size();
        // With a null id each call returns false without a request, as the unchanged call count
        // below shows.
        assertThat(loggerService.logActionEnd(null, "x", ActionStates.EXECUTED)).isFalse();
        assertThat(loggerService.logEvent(null, "x", "s", EventStates.EXECUTED)).isFalse();
        assertThat(loggerService.logEventList(null, List.of())).isFalse();
        assertThat(calls).hasSize(before);

        status.put("/log-action-end", 404);
        status.put("/log-events", 500);
        assertThat(loggerService.logActionEnd(7L, "x", ActionStates.EXECUTED)).isFalse();
        assertThat(loggerService.logEventList(7L, List.of())).isFalse();
    }

    @Test
    void storedActionsArePushedInOrderThenForgotten() {
        // beginAction returns an int handle into the buffer; the shell ids 41 and 44 appear only
        // during the flush below.
        int first = ActionStorage.beginAction(PluginActions.FOIV_START_APP);
        int second = ActionStorage.beginAction(PluginActions.FOIV_INIT_DB_CONN);
        assertThat(ActionStorage.addEvent(first, "старт", "src", EventStates.EXECUTED)).isTrue();
        assertThat(ActionStorage.addEvent(second, "нет БД", "src", EventStates.ACTION_ERROR)).isTrue();
        assertThat(ActionStorage.endAction(first, "Версия 1", ActionStates.EXECUTED)).isTrue();
        assertThat(ActionStorage.endAction(second, "ошибка", ActionStates.ACTION_ERROR)).isTrue();

        // Each buffered action is sent in the order it was begun: begin, one batch with only its
        // own events, then end.
        ActionStorage.pushAndClear(loggerService);

        assertThat(calls).extracting(c -> c.path().substring("/logger/api".length())).containsExactly(
                "/log-action-begin", "/log-events", "/log-action-end",
                "/log-action-begin", "/log-events", "/log-action-end");
        assertThat(calls.get(0).form()).containsEntry("actionTypeId", "FOIV_START_APP");
        assertThat(calls.get(1).body()).contains("старт").doesNotContain("нет БД");
        assertThat(calls.get(2).form()).containsEntry("actionId", "41").containsEntry("actionStateId", "3");
        assertThat(calls.get(3).form()).containsEntry("actionTypeId", "FOIV_INIT_DB_CONN");
        // 44 is the second action's id; ActionStates.ACTION_ERROR goes out as code 1.
        assertThat(calls.get(5).form()).containsEntry("actionId", "44").containsEntry("actionStateId", "1");

        // the buffer is empty now: old ids point at nothing and a new push sends nothing
        assertThat(ActionStorage.addEvent(first, "late", "src", EventStates.EXECUTED)).isFalse();
        // After the flush the old handles no longer resolve, so late events and ends are refused.
        assertThat(ActionStorage.endAction(second, "late", ActionStates.EXECUTED)).isFalse();
        calls.clear();
        ActionStorage.pushAndClear(loggerService);
        assertThat(calls).isEmpty();
    }

    @Test
    void endIsSentAfterFailedEventsOnlyByTheAsyncPath() {
        // With the batch failing, the buffered flush stops that action before its end request.
        status.put("/log-events", 500);
        int act = ActionStorage.beginAction(PluginActions.FOIV_START_APP);
        ActionStorage.addEvent(act, "e", "src", EventStates.EXECUTED);
        ActionStorage.pushAndClear(loggerService);
        assertThat(callsTo("/log-action-end")).isEmpty();

        // The async call still sends the end although the batch gets 500, with
        // ActionStates.WARNING as code 2; the assertions right after it expect its requests to be
        // made by the time it returns.
        loggerService.asyncLogActionEvents(PluginActions.FOIV_ITV_SUSPEND, "msg", ActionStates.WARNING,
                List.of(new Event("e", "src", EventStates.WARNING)));
        assertThat(callsTo("/log-action-end")).hasSize(1);
        assertThat(callsTo("/log-action-end").get(0).form()).containsEntry("actionStateId", "2");

        // no events: the batch request is skipped, begin and end still go out
        calls.clear();
        // An empty event list skips the batch request; begin and end are still sent.
        loggerService.asyncLogActionEvents(PluginActions.FOIV_ITV_SUSPEND, "msg", ActionStates.EXECUTED, List.of());
        assertThat(calls).extracting(Call::path).containsExactly("/logger/api/log-action-begin", "/logger/api/log-action-end");
    }
}
