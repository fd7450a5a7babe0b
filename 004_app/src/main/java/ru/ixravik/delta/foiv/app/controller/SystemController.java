/*
 * Exposes two management endpoints under a path taken from the plugin.name property: one cleans
 * the extension's data from the database, the other stops the extension. The stop request only
 * records a timestamp and starts a ShutdownThread, so the HTTP call returns at once. That thread
 * shuts down the scheduled task pool, stops the workers and all processing, waits for them, logs a
 * stop action and finally closes the Spring context. The context reaches the thread through
 * setApplicationContext, and the dataDeleted flag links the two endpoints only through a debug log
 * line.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.app.service.ProcessControlService;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.service.SystemDbService;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

/**
 * Контроллер для управления
 */
@RestController("systemController")
@RequestMapping("/${plugin.name}")
@Tag(name = "Управление", description = "Методы для управления расширением")
public class SystemController implements ApplicationContextAware{
    private final static Logger log = LoggerFactory.getLogger(SystemController.class);
    /**
     * Given by Spring through setApplicationContext; ShutdownThread casts it to
     * ConfigurableApplicationContext to close it, so it must be that kind of context.
     */
    private ApplicationContext context;
    /**
     * Set by deleteDbData and never cleared; shutdownContext reads it only to log a debug line
     * when no cleanup was requested.
     */
    private boolean dataDeleted = false;

    private final ConfigService configService;
    private final SystemDbService systemDbService;
    private final ScheduledTaskService taskService;
    private final ProcessControlService processControlService;

    private final LoggerService loggerService;

    public SystemController(ConfigService configService, SystemDbService systemDbService, ScheduledTaskService taskService, ProcessControlService processControlService, LoggerService loggerService) {
        this.configService = configService;
        this.systemDbService = systemDbService;
        this.taskService = taskService;
        this.processControlService = processControlService;
        this.loggerService = loggerService;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx){
        context = ctx;
    }

    /**
     * Плановый метод останова расширения
     */
    @GetMapping("/stop")
    @Operation(summary = "Остановка расширения", description = "Ожидание завершения и останова расширения")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "ok",
                    content = {}
            )
    })
    public void shutdownContext(){
        log.info("Request stop");
        // Captured when the request arrives, not when the thread ends, so the logged stop action
        // records the request time, formatted as day.month.year hours:minutes:seconds in the
        // system default zone.
        String ts = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                .format(Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
        if (!dataDeleted){
            log.debug("Stop: DB not deleted");
        }
        // The value 20 becomes the timeout in seconds of each wait in the thread; since up to two
        // waits run, stopping can take about 40 seconds before the context is closed.
        new ShutdownThread(20, ts).start();
    }

    /**
     * Метод очистки БД части расширения
     */
    @DeleteMapping("/delete-database-data")
    @Operation(summary = "Очистка БД", description = "Очистка БД от данных расширения")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "Результат очистки БД (Result.resultCode: 0 - ok или не выполнялась, 1 - ошибка)",
                    content = {@Content(mediaType = "application/json", schema = @Schema(implementation = Result.class))}
            )
    })
    public Result deleteDbData(){
        log.info("Request delete");
        log.debug("Plugin name:" + configService.getPluginName());
        log.debug("Db schema:" + configService.getSchemaName());
        // The flag is set before cleanDb runs, so it stays true even when the returned Result
        // reports an error.
        dataDeleted = true;
        return systemDbService.cleanDb(configService.getSchemaName(), configService.getPluginName());
    }

    /**
     * Non-static inner class so run can reach the controller's services, logger and context.
     */
    class ShutdownThread extends Thread{
        int sec;
        String ts;

        ShutdownThread(int afterSec, String ts){
            this.sec = afterSec;
            this.ts = ts;
        }

        @Override
        public void run() {
            try {
                taskService.shutdownPoolTask(true);
                log.trace("Stopping stop processes");
                // If the workers don't stop at once, the thread waits up to sec seconds for them
                // with inOut false; either way the outcome is only logged and stopping goes on.
                boolean ok = processControlService.stopWorkerOnShutdown();
                if (!ok) {
                    ok = processControlService.waitProcessingTermination(sec, TimeUnit.SECONDS, false);
                }
                log.trace("Stopping wait worker termination: {}", ok?"ok":"break");
                processControlService.stopProcessingAll();
                // Second wait, with inOut true, after all processing was told to stop; a timeout
                // is logged as break and does not halt the shutdown.
                ok = processControlService.waitProcessingTermination(sec, TimeUnit.SECONDS, true);
                log.trace("Stopping wait process termination: {}", ok?"ok":"break");
                // The stop action is logged only when no ProcessManagerException came earlier, and
                // it carries the request timestamp rather than the current time.
                Long id = loggerService.logActionBegin(PluginActions.FOIV_STOP_APP);
                loggerService.logActionEnd(id, "Запрос останова "+ ts, ActionStates.EXECUTED);
            }catch ( ProcessManagerException ex){
                // A ProcessManagerException skips the remaining steps, including the action log;
                // the finally block still closes the context, so the extension stops whether or
                // not stopping succeeded.
                log.error("Stopping error: {}", ex.getMessage(), ex);
            }finally {
                ((ConfigurableApplicationContext) context).close();
            }
        }
    }
}
