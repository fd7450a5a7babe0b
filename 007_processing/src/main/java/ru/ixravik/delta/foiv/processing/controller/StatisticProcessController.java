/*
 * Backs the Statistics tab with three endpoints that each turn text dates into a Date range and
 * ask StatisticProcessService for a list of StatisticsInfo. One returns a single day filtered by
 * strid. Another returns an arbitrary range filtered by itv and strid. The export endpoint runs
 * the same range query, hands the result to ProcessStatisticsExcelExporter and writes the
 * spreadsheet into the servlet response as a download. Unparseable dates propagate from the
 * handlers as ParseException.
 */
package ru.ixravik.delta.foiv.processing.controller;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.model.StatisticsInfo;
import ru.ixravik.delta.foiv.processing.service.ProcessStatisticsExcelExporter;
import ru.ixravik.delta.foiv.processing.service.StatisticProcessService;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/**
 * Rest-сервис для доступа ко вкладке "Статистика"
 */
@RestController
@RequestMapping(value = "/foiv/service/rest/process")
@Tag(name = "Статистика", description = "Методы предоставления данных для вкладки \"Статистика\"")
public class StatisticProcessController {

    private final static Logger log = LoggerFactory.getLogger(StatisticProcessController.class);

    @Autowired
    ApplicationContext app;
    @Autowired
    private StatisticProcessService statisticProcessService;
    @Autowired
    ScheduledTaskService taskService;
    @Autowired
    ShellService shellService;

    /**
     * Minute precision: bdate and edate must be given as yyyy-MM-dd HH:mm with a space between
     * date and time, otherwise parse throws ParseException.
     */
    private static final String FMT = "yyyy-MM-dd HH:mm";
    /**
     * One formatter is shared by all requests; SimpleDateFormat keeps mutable state, so its single
     * use below is synchronized on it.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Takes only the day as yyyy-MM-dd; the times are appended, so the range runs from 00:00 to
     * 23:59 of that day, and no itv filter is passed.
     */
    @GetMapping(value = "/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<StatisticsInfo>> getProcessingStatistics(@RequestParam("date") String date,
                                                                        @RequestParam(name = "strid", required = false) List<String> strIdList)
            throws ParseException, BankIdCheckException, MultiProfileException, MismatchedItvParType {
        log.info("getProcessingStatistics: date '{}' strId '{}'", date, strIdList);
        // A fresh formatter per call keeps SimpleDateFormat from being shared between request
        // threads.
        DateFormat df = new SimpleDateFormat(FMT);
        return new ResponseEntity(statisticProcessService.getProcessingStatisticsForPeriod(
                df.parse(date + " 00:00"), df.parse(date + " 23:59"),
                null, strIdList), HttpStatus.OK);
    }

    /**
     * Same query with caller-chosen bounds; itv and strid are optional and arrive as null when
     * omitted.
     */
    @GetMapping(value = "/statistics/report", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<StatisticsInfo>> getProcessingStatistics(@RequestParam("bdate") String beginDate,
                                                                        @RequestParam("edate") String endDate,
                                                                        @RequestParam(name = "itv", required = false) List<String> itvIdList,
                                                                        @RequestParam(name = "strid", required = false) List<String> strIdList)
            throws ParseException, MultiProfileException, MismatchedItvParType, BankIdCheckException {
        log.info("getProcessingStatisticsForPeriod: beginDate '{}' endDate '{}' itvIdList '{}' strIdList '{}'", beginDate, endDate, itvIdList, strIdList);
        DateFormat df = new SimpleDateFormat(FMT);
        return new ResponseEntity(statisticProcessService.getProcessingStatisticsForPeriod(
                df.parse(beginDate), df.parse(endDate),
                itvIdList, strIdList), HttpStatus.OK);
    }

    /**
     * Produces a spreadsheet download of the same statistics that /statistics/report returns for
     * the given bdate, edate, itv and strid.
     */
    @PostMapping("/statistics/export")
    public void exportProcessingStatisticsToExcel(HttpServletResponse response,
                                                  @RequestParam("bdate") String beginDate,
                                                  @RequestParam("edate") String endDate,
                                                  @RequestParam(name = "itv", required = false) List<String> itvIdList,
                                                  @RequestParam(name = "strid", required = false) List<String> strIdList)
            throws IOException, ParseException, BankIdCheckException {
        // Headers are set first because they can no longer be changed once the exporter starts
        // writing the body.
        response.setContentType("application/vnd.ms-excel");

        String currentDateTime;
        // Guards the shared formatter; its pattern yields a stamp without spaces or colons, which
        // suits a file name.
        synchronized (dateFormatter) {
            currentDateTime = dateFormatter.format(new Date());
        }
        String headerKey = "Content-Disposition";
        // Marks the response as an attachment, so the browser saves it under this name instead of
        // displaying it.
        String headerValue = "attachment; filename=delta-foiv_statistics_" + currentDateTime + ".xlsx";
        response.setHeader(headerKey, headerValue);
        // These three headers together keep HTTP/1.1 and HTTP/1.0 clients and caches from storing
        // the generated file.
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");

        // The statistics are fetched completely before export, so a ParseException or service
        // failure is raised before any body bytes are written.
        DateFormat df = new SimpleDateFormat(FMT);
        ProcessStatisticsExcelExporter excelExporter = new ProcessStatisticsExcelExporter(statisticProcessService.
                getProcessingStatisticsForPeriod(df.parse(beginDate), df.parse(endDate),
                        itvIdList, strIdList));

        // Hands the response to the exporter, which produces the file content.
        excelExporter.export(response);
    }
}
