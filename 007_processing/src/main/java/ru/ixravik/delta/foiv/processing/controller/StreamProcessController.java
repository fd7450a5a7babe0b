/*
 * Exposes two REST endpoints that start and stop packet processing. Start schedules an outgoing
 * and an incoming repeating task for each enabled interface, and stop cancels all processing
 * tasks. Both use the PRC_STATUS entry in the shared Storage as the running flag, read as the
 * string "true". Each sets that flag before touching the scheduler, so a scheduler failure resets
 * it. Once a call passes its guard checks, it is wrapped in a logged action that is closed with
 * its outcome. A notice is sent only when the call succeeds.
 */
package ru.ixravik.delta.foiv.processing.controller;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.service.StatusService;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.processing.service.StreamProcessService;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.ProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@RestController
@RequestMapping(value = "/foiv/service/rest/process")
@Tag(name = "Обработчик", description = "Методы для управления обработчиком пакетов")
public class StreamProcessController {

	@Autowired
	ApplicationContext app;
	
	@Autowired
	private StreamProcessService streamProcessService;

	@Autowired
	private LoggerService loggerService;

	@Autowired
	private NotifyService notifyService;

	@Autowired
	private StatusService statusService;

	@Autowired
	private ProfileParService profileParService;

	@Autowired
	ScheduledTaskService taskService;
	
	@Autowired
	ShellService shellService;
	
	private static final Logger log = LoggerFactory.getLogger(StreamProcessController.class);

	@PostMapping("/start")  
	public ResponseEntity<?> startProcess(@RequestParam(value = "name", defaultValue = "test") String name,
										  @RequestParam(value = "delay", required = false, defaultValue = "10") int delay)
			throws IOException, InterruptedException, MismatchedItvParType {
		// A missing flag counts as stopped. Only a value whose string form is "true" blocks a
		// second start, and that case answers 200, not an error.
		if (Storage.getItem(StorageItem.PRC_STATUS) != null && Storage.getItem(StorageItem.PRC_STATUS).toString().equals("true")) {
			return new ResponseEntity<>("Обработчик уже запущен", HttpStatus.OK);
		}
		// statusService decides whether a start is allowed at all. A refusal also answers 200 with
		// a message.
		if (!statusService.canStartProcess()) {
			return new ResponseEntity<>("Запуск обработчика невозможен", HttpStatus.OK);
		}

		Long actionId = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_START,
				"Выполняется запуск процесса обработки");

		// The flag is raised before any task is scheduled. A non-null return is the storage error
		// text, which is sent back as 500 after the logged action is closed as failed.
		String err = Storage.setItemWithLogError(StorageItem.PRC_STATUS, true);
		if (err != null) {
			loggerService.logActionEnd(actionId, err, ActionStates.ACTION_ERROR);
			return new ResponseEntity<>(err, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		// Interfaces are tried in enum declaration order. An interface gets tasks only when the
		// profile marks it used. EIS interfaces are also skipped when the bank system parameter
		// SYSTU equals PSD.
		for (FoivItv itv : FoivItv.values()) {
			if (profileParService.isItvUsed(itv) &&
					!(itv.getSystemTu() == SystemTu.EIS && profileParService.getBankSysSystemTuPar(BankSysPar.SYSTU).equals(SystemTu.PSD))) {
				try {
					// Each direction has its own lock, so an interface may get only its outgoing
					// task, only its incoming one, or none. The task name is the interface id plus
					// "_out", and the request's delay goes into the runnable.
					if (!profileParService.isItvIOutLocked(itv)) {
						taskService.startProcessingTaskWithFixedDelay(
								streamProcessService.newRunnable(itv,
										itv.getId() + "_out",
										delay,
										true,
										ItvDir.DIR_OUT), 20);
						log.info("Started: " + itv.getId() + "_out " + taskService.getProcessingSchedulerInfo());
					}
					// The incoming task is built the same way, with the suffix "_in" and direction
					// DIR_IN.
					if (!profileParService.isItvInLocked(itv))
					{
						taskService.startProcessingTaskWithFixedDelay(
								streamProcessService.newRunnable(itv,
										itv.getId() + "_in",
										delay,
										true,
										ItvDir.DIR_IN), 20);
						log.info("Started: " + itv.getId() + "_in " + taskService.getProcessingSchedulerInfo());
					}
				} catch (Exception e) {
					// The first exception stops the tasks already started, clears the status and
					// ends the loop with HTTP 400; later interfaces get no tasks.
					try {
						taskService.stopAllProcessingTask();
					} catch (Exception stopEx) {
						log.error("Stop after failed start: " + stopEx);
					}
					Storage.setItemWithLogError(StorageItem.PRC_STATUS, false);
					loggerService.logActionEnd(actionId, e.toString(), ActionStates.ACTION_ERROR);
					return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
				}
			}
		}
		// This is reached when no scheduling call threw, including when no interface qualified and
		// no task was started.
		loggerService.logActionEnd(actionId, "Обработчик запущен", ActionStates.EXECUTED);
		notifyService.sendMessage(NoticeTopic.PRC_START, "");

		return new ResponseEntity<>("Обработчик запущен", HttpStatus.OK);
	}

	@PostMapping("/stop")
	public ResponseEntity<?> stopProcess() {
		log.info("Запрос на останов обработчика");
		// Stop uses the same flag test as start: anything other than "true" means there is nothing
		// to stop, and the answer is 200.
		if (Storage.getItem(StorageItem.PRC_STATUS) == null || !Storage.getItem(StorageItem.PRC_STATUS).toString().equals("true")) {
			return new ResponseEntity<>("Обработчик не запущен", HttpStatus.OK);
		}

		Long actionId = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_STOP,
				"Выполняется останов процесса обработки");
		// The flag is lowered before the tasks are stopped. A storage error aborts with 500 before
		// any task is touched.
		String err = Storage.setItemWithLogError(StorageItem.PRC_STATUS, false);
		if (err != null) {
			loggerService.logActionEnd(actionId, err, ActionStates.ACTION_ERROR);
			return new ResponseEntity<>(err, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		try {
			taskService.stopAllProcessingTask();
		} catch (Exception e) {
			// If stopping the tasks throws, the flag is set back to true so the processor still
			// reads as running. The exception message is returned as 400.
			Storage.setItemWithLogError(StorageItem.PRC_STATUS, true);
			loggerService.logActionEnd(actionId, e.toString(), ActionStates.ACTION_ERROR);
			return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
		}
		loggerService.logActionEnd(actionId, "Обработчик остановлен", ActionStates.EXECUTED);
		// A PRC_STOP notice is sent only after the tasks stopped without error.
		notifyService.sendMessage(NoticeTopic.PRC_STOP, "");
		log.info("Обработчик остановлен");
		return new ResponseEntity<>("Обработчик остановлен", HttpStatus.OK);

	}
	

}
