/*
 * Sends action log records to the shell's logger HTTP API. Each address is built from
 * ConfigService.makeShellUri plus a fixed path. Beginning an action is a GET that returns the new
 * id; ending an action and logging a single event are form POSTs keyed by that id; a batch of
 * events is POSTed as one ActionEvents body. Request failures are logged and turned into a null id
 * or false rather than thrown. Every later step refuses a null id, so a failed begin stops the
 * chain. The client's remote host, when known, is added to begin, end and single-event calls.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.shellapi.model.logger.ActionEvents;

@Service
public class LoggerServiceImpl implements LoggerService {
    private static final Logger log = LoggerFactory.getLogger(LoggerServiceImpl.class);
    /**
     * Sent as the extName query parameter with every action begin.
     */
    private static final String PLUGIN_NAME_RU = "ФОИВ";

    @Autowired
    private ConfigService configService;
    @Autowired
    private SecurityService securityService;

    /**
     * Добавляет запись о запуске события
     *
     * @param action тип события
     * @return id события, null в случае ошибки
     */
    @Override
    public Long logActionBegin(PluginActions action) {
        return logActionBegin(action, null);
    }

    /**
     * Добавляет запись о запуске события
     *
     * @param action тип события
     * @param msg описание запуска события
     * @return id события, null в случае ошибки
     */
    @Override
    public Long logActionBegin(PluginActions action, String msg) {
        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/log-action-begin")
                .queryParam("actionTypeId", action.getId())
                .queryParam("msg", msg)
                .queryParam("extName", PLUGIN_NAME_RU)
                .queryParam("version", configService.getPluginVersion());

        String remoteHost = securityService.getRemoteHost();
        if (remoteHost != null) {
            builder.queryParam("remoteHost", securityService.getRemoteHost());
        }

        log.debug("ActionBegin request url: {}", builder.toUriString());
        Long result = null;
        try {
            // The query is encoded as UTF-8 before sending, so the Cyrillic extName and any
            // free-text msg reach the server intact. Any exception, whether a connection error, an
            // error status or an unparsable body, leaves result null, and null is what callers
            // treat as failure.
            result = new RestTemplate().getForObject(builder.encode(StandardCharsets.UTF_8).build().toUri(), Long.class);
        } catch (Exception e) {
            log.error("ActionBegin response error: {}", e.getMessage());
        }
        log.debug("ActionBegin Id={}", result);
        return result;
    }

    /**
     * Запись об окончании события
     *
     * @param actionId   id события (null=неудачное завершение)
     * @param msg        описание окончания события
     * @param actionState статус завершения
     */
    @Override
    public boolean logActionEnd(Long actionId, String msg, ActionStates actionState) {
        // A null id means the begin call failed, so there is nothing to close and no request is
        // sent.
        if(actionId==null) {
            return false;
        }

        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/log-action-end");

        HttpHeaders headers = new HttpHeaders();

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("actionId", actionId);
        body.add("msg", msg);
        // actionState is dereferenced outside the try block, so a null state throws
        // NullPointerException before any request is made.
        body.add("actionStateId", actionState.getId());

        String remoteHost = securityService.getRemoteHost();
        if (remoteHost != null) {
            body.add("remoteHost", remoteHost);
        }

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        log.debug("ActionEnd request url: {} {}", builder.toUriString(), body);
        ResponseEntity<Void> response = null;
        try {
            // RestTemplate writes the MultiValueMap body as form data. A connection error or error
            // status lands in the catch block and gives false.
            response = new RestTemplate().postForEntity(
                    builder.toUriString(), requestEntity, Void.class);
        } catch (Exception e) {
            log.error("ActionEnd response error: {}", e.getMessage());
            return false;
        }
        // Only exactly 200 counts as success: a 204 or another 2xx status returns false.
        // RestTemplate's default handler throws on 4xx and 5xx, and those are caught above.
        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        log.debug("ActionEnd response status OK: {}", result);
        return result;
    }

    /**
     * Логирование события
     *
     * @param actionId   id события
     * @param msg        сообщение
     * @param source     источник
     * @param eventState статус сообщения
     */
    @Override
    public boolean logEvent(Long actionId, String msg, String source, EventStates eventState) {
        if(actionId==null) {
            return false;
        }

        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/log-event");

        HttpHeaders headers = new HttpHeaders();

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("actionId", actionId);
        body.add("source", source);
        body.add("msg", msg);
        body.add("eventStateId", eventState.getId());

        String remoteHost = securityService.getRemoteHost();
        if (remoteHost != null) {
            body.add("remoteHost", remoteHost);
        }

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        log.debug("Event request url: {} {}", builder.toUriString(), body);
        ResponseEntity<Void> response = null;
        try {
            response = new RestTemplate().postForEntity(
                    builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error("Event response error: {}", e.getMessage());
            return false;
        }
        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        log.debug("Event response status OK: {}", result);
        return result;
    }

    /**
     * Логирование пакетное
     *
     * @param actionId   id события
     * @param events список событий
     */
    @Override
    public boolean logEventList(Long actionId, List<Event> events) {
        if(actionId==null) {
            return false;
        }

        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/log-events");

        // The id and the whole event list go into a single ActionEvents body, so the batch is
        // stored with one request. A null or empty list is not rejected here.
        ActionEvents actionEvents = new ActionEvents(actionId, events);
        HttpEntity<ActionEvents> requestEntity = new HttpEntity<>(actionEvents);

        log.debug("EventList request url: {}", builder.toUriString());
        ResponseEntity<Void> response = null;
        try {
            response = new RestTemplate().postForEntity(
                    builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error("EventList response error: {}", e.getMessage());
            return false;
        }
        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        log.debug("EventList response status OK: {}", result);
        return result;
    }

    @Override
    public PluginActions getActionById(Long actionId) {
        // A null id returns null without contacting the server.
        if(actionId==null) {
            return null;
        }
        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/get-log-action-type-id")
                .queryParam("id", actionId);
        log.debug("ActionById request url: {}", builder.toUriString());

        String result;
        try {
            // Here the URI string is passed as-is for RestTemplate to encode, unlike
            // logActionBegin, which encodes explicitly as UTF-8.
            result = new RestTemplate().getForObject(builder.toUriString(), String.class);
        } catch (Exception e) {
            log.error("ActionById response error: {}", e.getMessage());
            return null;
        }
        log.debug("ActionById response: {}", result);
        if(result==null) {
            log.error("ActionById empty response for {}", actionId);
            return null;
        }
        // The plain-text reply is mapped through PluginActions.fromString. Text that matches no
        // action gives null, the same as a failed call.
        return PluginActions.fromString(result).orElse(null);
    }

    @Async
    @Override
    public void asyncLogActionEvents(PluginActions action, String msg, ActionStates actionState, List<Event> events) {
        // These inner calls go directly to this object, not through the proxy, so they run one
        // after another on the async thread.
        Long id = logActionBegin(action);
        if(id==null) {
            log.warn("asyncLogActionEvents: log fail");
            return;
        }
        // A null or empty event list skips the batch call. A failed batch is only warned about,
        // and the action is still ended; ActionStorage.pushAndClear behaves differently and skips
        // the end record after a failed event upload.
        if(events!=null && !events.isEmpty()) {
            if (!logEventList(id, events)) {
                log.warn("asyncLogActionEvents: events log fail");
            }
        }
        if(!logActionEnd(id, msg, actionState)) {
            log.warn("asyncLogActionEvents: end log fail");
        }
    }

    private UriComponentsBuilder getShellUriBuilder(String urlpath) {
        // fromUri starts a new builder from the shell base URI, so callers can add query
        // parameters without affecting each other.
        return UriComponentsBuilder.fromUri(this.configService.makeShellUri(urlpath));
    }
}
