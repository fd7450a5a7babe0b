/*
 * Sends plugin journal records to a remote logger REST service through the rest template supplied
 * by SecurityService, and after a successfully finished action also writes the matching report
 * record. The methods come in two sets. The Long-based variants never throw: they return null or
 * false on failure, and they skip the request when given a null id. The long-based variants throw
 * LogActionBeginException when the begin call fails, and they add the caller's remote host when
 * one is known. A caller first gets an id from a begin call, then passes that id to the event,
 * event-list and end calls.
 */
package ru.ixravik.delta.psd.shellapi.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.psd.shellapi.exception.logger.GetActionByIdException;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateReportException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionEvents;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.Event;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.report.RepStatuses;
import ru.ixravik.delta.psd.shellapi.model.report.Report;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutTypes;

/**
 * Класс взаимодействия с БД журналирования плагина "Отчетность КО"
 */
@Service
public class LoggerServiceImpl implements LoggerService {

    private static final Logger log = LoggerFactory.getLogger(LoggerServiceImpl.class);

    /**
     * Sent as the extName query parameter in every begin request, from both the Long and the long
     * variants.
     */
    private static final String PLUGIN_NAME_RU = "Отчетность КО";
    /**
     * Form field key under which end and event requests carry the journal id returned by a begin
     * call.
     */
    private static final String ACTION_ID = "actionId";
    /**
     * The begin call sends the remote host as a query parameter, while the end and event calls
     * send it as a form field.
     */
    private static final String REMOTE_HOST = "remoteHost";
    private static final String RESPONSE_ERROR = "response error: {}";
    private static final String POST_REQ_URL = "POST request url: {}";

    /**
     * Supplies the plugin version for the long-based begin call and the shell base URL used by
     * getActionById.
     */
    private final ConfigProperties props;
    /**
     * Supplies the plugin version for the Long-based begin call and builds the base URI for every
     * endpoint except the action-type lookup.
     */
    private final ConfigService configService;
    /**
     * Used only by the extended logActionEnd, to create or update the report after an EXECUTED end
     * record.
     */
    private final ReportService reportService;
    /**
     * Provides the rest template used for every HTTP call and, for the long-based variants, the
     * caller's remote host.
     */
    private final SecurityService securityService;

    public LoggerServiceImpl(ConfigProperties props,
                             ConfigService configService,
                             ReportService reportService,
                             SecurityService securityService) {

        this.props = props;
        this.configService = configService;
        this.reportService = reportService;
        this.securityService = securityService;
    }

    @Override
    public Long logActionBeginL(PluginActions action) {
        // Delegates with no message, so the journal record is created without informational text.
        return logActionBeginL(action, null);
    }

    @Override
    public Long logActionBeginL(PluginActions action, String msg) {
        // Unlike logActionBegin, this sends no remoteHost and takes the version from
        // configService, not props.
        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/log-action-begin")
                .queryParam("actionTypeId", action.getId())
                .queryParam("msg", msg)
                .queryParam("extName", PLUGIN_NAME_RU)
                .queryParam("version", configService.getPluginVersion());

        log.debug("ActionBegin request url: {}", builder.toUriString());

        Long result = null;
        try {
            // The builder is encoded as UTF-8 before build, so the Cyrillic plugin name and any
            // message are percent-encoded in the URL; the response body is read as a Long id.
            result = securityService.getRestTemplate()
                    .getForObject(builder.encode(StandardCharsets.UTF_8).build().toUri(), Long.class);
        } catch (RestClientException e) {
            // The error is only logged; result stays null, and the Long-based end and event
            // methods treat a null id as a no-op that returns false.
            log.error("ActionBegin response error: {}", e.getMessage());
        }

        log.trace("ActionBegin Id={}", result);
        return result;
    }

    @Override
    public boolean logActionEnd(Long actionId, String msg, ActionStates actionState) {
        // A null id, for example from a failed logActionBeginL, sends no request and reports
        // failure.
        if (actionId == null) {
            return false;
        }

        UriComponentsBuilder builder =
                getShellUriBuilder("/logger/api/log-action-end");
        HttpHeaders headers = new HttpHeaders();
        // The id, message and state id go as form fields in the POST body, not in the URL.
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add(ACTION_ID, actionId);
        body.add("msg", msg);
        body.add("actionStateId", actionState.getId());
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        log.debug("ActionEnd request url: {} {}", builder.toUriString(), body);

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate().postForEntity(builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error("ActionEnd response error: {}", e.getMessage());
            return false;
        }

        // Only an exact 200 counts as success; any other status that reaches this point, even
        // another 2xx such as 204, yields false.
        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        if (!result) {
            log.warn("ActionEnd response status: {}", response.getStatusCode());
        }

        log.trace("ActionEnd response status OK: {}", result);
        return result;
    }

    @Override
    public boolean logEvent(Long actionId, String msg, String source, EventStates eventState) {
        // Same null-id guard as logActionEnd: no request is sent and false is returned.
        if (actionId == null) {
            return false;
        }

        UriComponentsBuilder builder =
                getShellUriBuilder("/logger/api/log-event");
        HttpHeaders headers = new HttpHeaders();
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add(ACTION_ID, actionId);
        body.add("source", source);
        body.add("msg", msg);
        body.add("eventStateId", eventState.getId());
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        log.debug("Event request url: {} {}", builder.toUriString(), body);

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate().postForEntity(builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error("Event response error: {}", e.getMessage());
            return false;
        }

        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        if (!result) {
            log.warn("Event response status: {}", response.getStatusCode());
        }

        log.trace("Event response status OK: {}", result);
        return result;
    }

    @Override
    public boolean logEventList(Long actionId, List<Event> events) {
        if (actionId == null) {
            return false;
        }

        UriComponentsBuilder builder =
                getShellUriBuilder("/logger/api/log-events");
        // The id and the whole event list go in one request as an ActionEvents body rather than as
        // form fields.
        HttpEntity<ActionEvents> requestEntity = new HttpEntity<>(new ActionEvents(actionId, events));

        log.debug("EventList request url: {}", builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate().postForEntity(builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error("EventList response error: {}", e.getMessage());
            return false;
        }

        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        if (!result) {
            log.warn("EventList response status: {}", response.getStatusCode());
        }

        log.trace("EventList response status OK: {}", result);
        return result;
    }

    @Override
    public long logActionBegin(PluginActions action) throws LogActionBeginException {
        // Delegates with no message; the remote host is still added by the two-argument overload.
        return logActionBegin(action, null);
    }

    @Override
    public long logActionBegin(PluginActions action, String msg) throws LogActionBeginException {
        // The version here comes from props, whereas logActionBeginL reads it from configService.
        UriComponentsBuilder builder = getShellUriBuilder("/logger/api/log-action-begin")
                .queryParam("actionTypeId", action.getId())
                .queryParam("msg", msg)
                .queryParam("extName", PLUGIN_NAME_RU)
                .queryParam("version", props.getPluginVersion());
        // The remoteHost parameter is added only when the security service reports a host;
        // otherwise it is left out of the URL.
        String remoteHost = securityService.getRemoteHost();
        if (remoteHost != null) {
            builder.queryParam(REMOTE_HOST, remoteHost);
        }

        log.debug("GET request url: {}", builder.toUriString());

        Long result;
        try {
            result = securityService.getRestTemplate()
                    .getForObject(builder.encode(StandardCharsets.UTF_8).build().toUri(), Long.class);
        } catch (RestClientException e) {
            // The transport error is logged with its stack trace and rethrown as the wrapped
            // cause, so the caller cannot continue without an id.
            log.error("response error: {}", e.getMessage(), e);
            throw new LogActionBeginException(e);
        }

        log.trace("response success: logActionBegin = {}", result != null ? result.toString() : null);
        // A missing body is also treated as failure; the exception text then ends in "null"
        // because result is null on that branch.
        if (result != null) {
            return result;
        } else {
            throw new LogActionBeginException("Empty response. " + result);
        }
    }

    @Override
    public boolean logActionEnd(long actionId, String msg, ActionStates actionState) {
        // No null check is needed because the id is primitive; the only addition over the Long
        // variant is the optional remoteHost form field.
        UriComponentsBuilder builder =
                getShellUriBuilder("/logger/api/log-action-end");
        HttpHeaders headers = new HttpHeaders();
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add(ACTION_ID, actionId);
        body.add("msg", msg);
        body.add("actionStateId", actionState.getId());
        String remoteHost = securityService.getRemoteHost();
        if (remoteHost != null) {
            body.add(REMOTE_HOST, remoteHost);
        }
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        log.debug(POST_REQ_URL, builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate().postForEntity(builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            return false;
        }

        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        if (!result) {
            log.warn("logActionEnd = {}", response.getStatusCode());
        }

        log.trace("response success: logActionEnd = {}", result);
        return result;
    }

    /**
     * Завершает запись в журнале об обработке действия плагина с указанием id идентификтора записи о начале действия.
     *
     * @param actionId    id записи в журнале о начале обработки действия плагина,
     *                    полученный ранее от метода {@link LoggerService#logActionBegin(PluginActions)}
     * @param msg         информационное сообщение
     * @param actionState {@link ActionStates} код статуса завершения обработки действия
     * @param formCode    номер формы
     * @param bic         БИК
     * @param dateReport  отчетный период
     * @param repName     имя отчета
     * @param filePath    путь сформированного файла
     * @param okud        код ОКУД
     * @param types       исходящие каналы
     * @return true, если запись в журнале прошла успешно
     * @throws UpdateReportException в случае ошибки обновления отчета в БД
     */
    public boolean logActionEnd(long actionId, String msg, ActionStates actionState,
                                String formCode, String bic, LocalDate dateReport, String repName,
                                String filePath, String okud, List<TpkgOutTypes> types)
            throws UpdateReportException {

        // The end record is written first; if that fails, the report store is left untouched and
        // false is returned.
        boolean logActionSuccessful = logActionEnd(actionId, msg, actionState);
        if (!logActionSuccessful) {
            return false;
        }

        // Only EXECUTED actions touch reports; every other state returns true once the end record
        // is written.
        if (actionState.equals(ActionStates.EXECUTED)) {
            // A null or empty path yields no File, so fileName and fileDir stay null; for example,
            // "/data/out/f.xml" gives fileName "f.xml" and fileDir "/data/out".
            File file = (filePath != null && !filePath.equals(""))
                    ? new File(filePath)
                    : null;
            Report report = Report.builder()
                    .formCode(formCode)
                    .bic(bic)
                    .dateReport(dateReport)
                    .repName(repName)
                    .okud(okud)
                    .outTypesEnum(types)
                    .fileName(file == null ? null : file.getName())
                    .fileDir(file == null ? null : file.getParent())
                    .build();
            try {
                // The end record carries only the id, so the action type is fetched from the
                // logger service to choose how the report is written.
                PluginActions action = getActionById(actionId);
                if (action.equals(PluginActions.PSD_FORM_SAVE)) {
                    // For a save, an existing report is looked up by form code, BIC and date. If
                    // none exists, a new one is created with CREATED. If one exists, its id and
                    // creation date are copied so the update replaces it with EDITED.
                    Report existingReport = reportService.getReport(report.getFormCode(), report.getBic(),
                            report.getDateReport());
                    if (existingReport == null) {
                        report.setStatusReportEnum(RepStatuses.CREATED);
                        reportService.createReport(report);
                    } else {
                        report.setId(existingReport.getId());
                        report.setDateCreate(existingReport.getDateCreate());
                        report.setStatusReportEnum(RepStatuses.EDITED);
                        reportService.updateReport(report);
                    }
                } else if (action.equals(PluginActions.PSD_FORM_CONTROL)) {
                    // Control and send pass the raw filePath and types to reportService, which
                    // creates or updates the report with CONTROLLED or FORMED status.
                    reportService.updateOrCreate(formCode, bic, dateReport, repName, filePath, okud, types,
                            RepStatuses.CONTROLLED);
                } else if (action.equals(PluginActions.PSD_FORM_SEND)) {
                    reportService.updateOrCreate(formCode, bic, dateReport, repName, filePath, okud, types,
                            RepStatuses.FORMED);
                }
            } catch (GetActionByIdException | CreateReportException | GetReportException e) {
                log.error(e.toString());
                throw new UpdateReportException(e);
            }
        }

        // True here means the end record was written and any report work for a known action type
        // finished; action types other than save, control and send do no report work.
        return true;
    }

    @Override
    public boolean logEvent(long actionId, String msg, String source, EventStates eventState) {
        UriComponentsBuilder builder =
                getShellUriBuilder("/logger/api/log-event");
        HttpHeaders headers = new HttpHeaders();
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add(ACTION_ID, actionId);
        body.add("source", source);
        body.add("msg", msg);
        body.add("eventStateId", eventState.getId());
        // As in logActionEnd(long, ...), the remote host is added only when known.
        String remoteHost = securityService.getRemoteHost();
        if (remoteHost != null) {
            body.add(REMOTE_HOST, remoteHost);
        }
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        log.debug(POST_REQ_URL, builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate().postForEntity(builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            return false;
        }

        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        if (!result) {
            log.warn("logEvent = {}", response.getStatusCode());
        }

        log.trace("response success: logEvent = {}", result);
        return result;
    }

    @Override
    public boolean logEventList(long actionId, List<Event> events) {

        UriComponentsBuilder builder =
                getShellUriBuilder("/logger/api/log-events");
        HttpEntity<ActionEvents> requestEntity = new HttpEntity<>(new ActionEvents(actionId, events));

        log.debug(POST_REQ_URL, builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate().postForEntity(builder.toUriString(), requestEntity, Void.class);
        } catch (RestClientException e) {
            // The exception is logged without its stack trace, and the failure is reported only
            // through the false result.
            log.error("response error: " + e);
            return false;
        }

        boolean result = response.getStatusCode().equals(HttpStatus.OK);
        if (!result) {
            log.warn("logEventList = {}", response.getStatusCode());
        }

        log.trace("response success: logEventList = {}", result);
        return result;
    }

    /**
     * Returns the plugin action type for a journal id by asking the logger service for its type
     * string and mapping it with PluginActions.fromString.
     */
    private PluginActions getActionById(long id) throws GetActionByIdException {

        // The URL is built from props.getShellUrl() by string concatenation, unlike the other
        // endpoints, which go through configService.makeShellUri.
        String url = props.getShellUrl() + "/logger/api/get-log-action-type-id";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("id", id);

        log.debug("GET request url: " + builder.toUriString());

        String result;
        try {
            result = securityService.getRestTemplate()
                    .getForObject(builder.toUriString(), String.class);
        } catch (RestClientException e) {
            log.error("response error: " + e);
            throw new GetActionByIdException(e);
        }
        log.trace("response success: getActionById = " + result);
        if (result != null) {
            Optional<PluginActions> pluginAction = PluginActions.fromString(result);
            // Response text with no matching PluginActions, as well as an empty body, is raised as
            // GetActionByIdException, which the extended logActionEnd turns into
            // UpdateReportException.
            return pluginAction.orElseThrow(() ->
                    new GetActionByIdException("PluginActions contains no mapping for the key: " + result));
        } else {
            throw new GetActionByIdException("Empty response. " + result);
        }
    }

    private UriComponentsBuilder getShellUriBuilder(String urlpath) {
        // A fresh builder is returned on each call, so query parameters added for one request
        // never carry over to another.
        return UriComponentsBuilder.fromUri(configService.makeShellUri(urlpath));
    }
}
