/*
 * Serves packet-processing statistics over HTTP for a named time interval. Two event listeners
 * store the moment the application became ready and the moment the processing monitor started in
 * static fields. A GET request turns the interval name into a begin and end date, using those
 * stored times for START and SESSION, and passes the range to StatisticProcessService. The
 * service's map is returned with the upper-cased interval added. A rejected interval comes back as
 * status 200 with code 1 and a message, and the v2 endpoint delegates to v1, so both give the same
 * answer.
 */
package ru.ixravik.delta.foiv.processing.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.common.events.MonitorStartEvent;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.processing.model.IntervalTypeEnum;
import ru.ixravik.delta.foiv.processing.service.StatisticProcessService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/**
 * Rest-сервис для передачи информации об обработке пакетов
 * за произвольный интервал времени через OpenAPI
 */
@RestController
@RequestMapping(value = "/delta/foiv")
@Tag(name = "Статистика обработки", description = "Запросы для получения информации об обработке пакетов за заданный интервал времени")
public class OpenAPIStatisticController {

    private final static Logger log = LoggerFactory.getLogger(OpenAPIStatisticController.class);

    @Autowired
    ApplicationContext app;
    @Autowired
    private StatisticProcessService statisticProcessService;
    @Autowired
    ScheduledTaskService taskService;
    @Autowired
    ShellService shellService;

    private static final String FMT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Static, so the times set by the listeners are shared by every instance of the controller;
     * each stays null until its event has been delivered.
     */
    private static Date appStartTime;
    private static Date monitorStartTime;

    /**
     * Records the moment Spring reports the application ready; this becomes the begin date for
     * interval START.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void handleApplicationReadyEvent() {
        log.trace("OpenAPIStatisticController#handleApplicationReadyEvent()");
        appStartTime = new Date();
    }

    /**
     * Stamps the time a MonitorStartEvent arrives and overwrites any earlier stamp, so SESSION
     * counts from the most recent monitor start.
     */
    @EventListener(MonitorStartEvent.class)
    public void handleMonitorStartEvent() {
        log.trace("OpenAPIStatisticController#handleMonitorStartEvent()");
        monitorStartTime = new Date();
    }

    /**
     * Accepts the interval in any letter case, e.g. "hour" is matched as HOUR and echoed back as
     * "HOUR"; when the parameter is absent, DAY is used.
     */
    @GetMapping(value = "/stat/v1/files")
    @Operation(
            summary = "Статистика обработки пакетов",
            description = "Возврат информации об обработке пакетов за заданный интервал времени")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "Информация об обработке пакетов за заданный интервал времени")
    )
    public ResponseEntity<Map<String, Object>> getOpenAPIStatistics(@Parameter(description = "интервал выдачи статистики") @RequestParam(value = "interval", defaultValue = "DAY") String interval) throws ParseException {
        log.info("getOpenAPIStatistics: interval '{}' IntervalTypeEnum.values() '{}'", interval, Arrays.asList(IntervalTypeEnum.values()));

        Date beginDate;
        Date endDate;
        try {
            // Only validates the name: the parsed constant is discarded, and the branches below
            // compare strings ignoring case, so an unknown name is rejected here before any dates
            // are built.
            IntervalTypeEnum.valueOf(interval.toUpperCase());
        } catch (IllegalArgumentException e) {
            String errMsg = String.format("Некорректное значение %s для параметра interval", interval);
            log.error(errMsg);
            // Errors are reported in the body with HTTP 200, so clients must check the code field
            // rather than the status.
            return ResponseEntity.ok(Map.of(
                    "code", 1,
                    "message", errMsg));
        }

        // SESSION needs a monitor start stamp; if no MonitorStartEvent has arrived yet, there is
        // no begin date to use.
        if (interval.equalsIgnoreCase(IntervalTypeEnum.SESSION.toString()) && monitorStartTime == null) {
            String errMsg = "Не удалось определить время запуска монитора. Информация об обработке пакетов с момента запуска монитора обработки не может быть предоставлена.";
            log.error(errMsg);
            return ResponseEntity.ok(Map.of(
                    "code", 1,
                    "message", errMsg));
        }

        if (interval.equalsIgnoreCase(IntervalTypeEnum.HOUR.toString())) {
            endDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            // A rolling window rather than the clock hour: a request at 14:25 covers 13:25 to
            // 14:25.
            c.add(Calendar.HOUR, -1);
            beginDate = c.getTime();
        } else if (interval.equalsIgnoreCase(IntervalTypeEnum.START.toString())) {
            endDate = new Date();
            // дата запуска приложения
            beginDate = appStartTime;
        } else if (interval.equalsIgnoreCase(IntervalTypeEnum.SESSION.toString())) {
            endDate = new Date();
            // дата запуска монитора обработки
            beginDate = monitorStartTime;
        } else {    // DAY
            // Every accepted value not handled above, including DAY, gets the current calendar
            // day: the date part is formatted, then re-parsed with fixed times, giving D 00:00:00
            // to D 23:59:59 for today's date D.
            String date = DateUtil.fromDate(new Date(), "yyyy-MM-dd");
            DateFormat df = new SimpleDateFormat(FMT);
            beginDate = df.parse(date + " 00:00:00");
            endDate = df.parse(date + " 23:59:59");
        }

        // The map returned by the service must accept put, because the interval key is added to it
        // next.
        Map<String, Object> resultMap = statisticProcessService.getOpenAPIStatisticsForPeriod(beginDate, endDate);
        resultMap.put("interval", interval.toUpperCase());

        return ResponseEntity.ok(resultMap);
    }

    @GetMapping(value = "/stat/v2/files")
    @Operation(
            summary = "Статистика обработки пакетов",
            description = "Возврат информации об обработке пакетов за заданный интервал времени")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "Информация об обработке пакетов за заданный интервал времени")
    )
    public ResponseEntity<Map<String, Object>> getOpenAPIStatisticsV2(@Parameter(description = "интервал выдачи статистики") @RequestParam(value = "interval", defaultValue = "DAY") String interval) throws ParseException {
        // Plain delegation, so the v1 and v2 paths share validation, date ranges and response
        // shape.
        return getOpenAPIStatistics(interval);
    }
}
