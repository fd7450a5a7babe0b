/*
 * Exposes REST endpoints under /foiv/process/manage/v1 that read and change the state of the
 * processing machinery: process counts, worker suspension, per-branch ITV enablement, suspended
 * exchange directions, interval tickets, and a diagnostic ticket dump. Each handler logs the
 * request, validates its parameters, delegates to ProcessControlService, ProcessManagerService or
 * MultiProfileService, and turns the result into a ResponseEntity. Bad counts, branch ids or ITV
 * ids become 400 responses with a Russian text message. Caught service exceptions become 500
 * responses whose plain-text body is the exception message. The controller keeps no mutable state
 * of its own, only the four services handed to its constructor.
 */
package ru.ixravik.delta.foiv.app.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.app.service.ProcessControlService;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.HttpUtil;
import ru.ixravik.delta.foiv.common.utility.ObjectUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.ProcessCount;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
import ru.ixravik.delta.foiv.process.base.service.ProcessManagerService;
import ru.ixravik.delta.foiv.processing.service.StreamProcessService;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;

/**
 * Spring picks up this class as a REST controller, and every mapping below is relative to the
 * class-level path. The four services are final fields set once in the constructor, so handlers
 * share nothing else between requests.
 */
@RestController
@RequestMapping("/foiv/process/manage/v1")
@Tag(name = "Управление процессами", description = "Методы для получения информации, управления состоянием процессами обработки и обработчиками")
public class ProcessManageController {

	/**
	 * The level marks the kind of event: info or debug when a request arrives, error for rejected
	 * input, and trace for returned payloads and failure messages, which only show up when trace
	 * logging is enabled.
	 */
	private final static Logger log = LoggerFactory.getLogger(ProcessManageController.class);

	/**
	 * Supplies the default process counts that resumeWorker uses for any parameter left at its
	 * negative default.
	 */
	private final ConfigService configService;
	/**
	 * Serves the process info JSON, runs processes, starts and stops workers, lists active ITVs
	 * per branch and applies ITV enable or disable changes.
	 */
	private final ProcessControlService processControlService;
	/**
	 * Gives the active process count, the started check, suspended-ticket resumption, ticket
	 * resets and all the ticket and queue lists that getTicketInfo reports.
	 */
	private final ProcessManagerService processManagerService;
	/**
	 * Checks that a branch string id belongs to the current profile, and lists branch ids for the
	 * enabled-ticket section of getTicketInfo.
	 */
	private final MultiProfileService multiProfileService;

	/**
	 * Spring injects all four services through this single constructor, and nothing here checks
	 * them for null.
	 */
	public ProcessManageController(ConfigService configService, ProcessControlService processControlService,
			ProcessManagerService processManagerService, MultiProfileService multiProfileService) {
		this.configService = configService;
		this.processControlService = processControlService;
		this.processManagerService = processManagerService;
		this.multiProfileService = multiProfileService;
	}

	// ===========================================================================================
	// Processes Control

	@GetMapping("/processinfo")
	@Operation(summary = "Получение информации о состоянии и параметрах процессов обработки",
			description = "Возврат информации о состоянии и параметрах процессов обработки"
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Информация о состоянии и параметрах процессов обработки",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Ошибка при обработке, сохранении или обработке списка ИТВ",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> getProcessInfo() {
		// Answers GET /processinfo with a JSON document that the service has already serialized.
		log.info("Request process info get");
		try {
			// The service builds the JSON string itself, so a serialization failure comes out of
			// this call as JsonProcessingException.
			String info = processControlService.getProcessInfo();
			log.trace("Request process info return: {}", info);
			// The JSON headers label the pre-serialized string as application/json, so the client
			// gets it as a JSON body and not as plain text.
			return new ResponseEntity<>(info, HttpUtil.getJsonHeaders(), HttpStatus.OK);
		} catch (JsonProcessingException e) {
			log.trace("Request process info fail: {}", e.getMessage());
			// On serialization failure the body is just the exception message, as plain text, with
			// status 500.
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/process/run")
	@Operation(summary = "Запуск процессов обработки", description = "Запуск/дозапуск (с учетом ограничений) или останов до заданного количества процессов обработки")
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Количество запущенных процессов обработки",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = ProcessCount.class))),
			@ApiResponse(responseCode = "400",
					description = "Предупреждение при некорректных минимальных количествах процессов обработки",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Ошибка при запуске процессов обработки",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> runProcesses(
			@Parameter(description = "количество общих процессов обработки")
			@RequestParam("procinoutnum") int procInOutNum,
			@Parameter(description = "количество процессов обработки на прием")
			@RequestParam("procinnum") int procInNum,
			@Parameter(description = "количество процессов обработки на отправку")
			@RequestParam("procoutnum") int procOutNum) {
		// Packs the three requested counts in the order general, receive, send, which is also the
		// argument order of runProcessesInOut below.
		ProcessCount procNum = ProcessCount.make(procInOutNum, procInNum, procOutNum);
		// The active count is read only for the log line, so the operator can compare the
		// requested counts with the current ones.
		ProcessCount actProcCount = processManagerService.getProcessActiveCount();
		log.info("Request Run Processing: {} (act={})", procNum.getCountStr(), actProcCount.getCountStr());
		// The request needs at least one general process, or else at least one receive and at
		// least one send process. For example (0,1,0) is rejected with 400, while (0,1,1) and
		// (1,0,0) pass. This check runs before any service call, so a rejected request changes
		// nothing.
		if (procInOutNum == 0 && (procInNum == 0 || procOutNum == 0)) {
			log.error("Request Run Processing: bad min count");
			return ResponseEntity.badRequest().body(
					"Недостаточное количество процессов обработки: минимум " +
							"один общий или по одному на прием и отправку"
			);
		}
		try {
			// checkProcessingStarted runs before any process is started or stopped. If it throws,
			// runProcessesInOut is not reached.
			processManagerService.checkProcessingStarted();
			// The service starts more processes or stops some until the requested counts are
			// reached, and returns the resulting counts.
			ProcessCount processCount = processControlService.runProcessesInOut(procInOutNum, procInNum, procOutNum);
			return new ResponseEntity<>(processCount, HttpStatus.OK);
		} catch (Exception e) {
			log.trace("Request Run Processing fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/worker/suspend")
	@Operation(summary = "Приостановка работы обработчиков",
			description = "Приостановка (временный запрет) работы обработчиков")
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Ok",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Ошибка при приостановке обработчиков",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> suspendWorker() {
		// Asks the control service to stop the workers. ProcessManagerException is the only
		// failure mapped to 500 here.
		log.info("Request Suspend Worker");
		try {
			processControlService.stopWorkers();
			log.trace("Request Suspend Worker ok");
			return new ResponseEntity<>("suspend ok", HttpUtil.getTextHeaders(), HttpStatus.OK);
		} catch (ProcessManagerException e) {
			log.trace("Request Suspend Worker fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/worker/resume")
	@Operation(summary = "Возобновление работы обработчиков",
			description = "Возобновление (разрешение) работы обработчиков")
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Ok",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "400",
					description = "Предупреждение при некорректных минимальных количествах процессов обработки",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Ошибка при возобновлении работы обработчиков",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> resumeWorker(
			@Parameter(description = "количество общих процессов обработки")
			@RequestParam(value = "procinoutnum", required = false, defaultValue = "-1") int procInOutNum,
			@Parameter(description = "количество процессов обработки на прием")
			@RequestParam(value = "procinnum", required = false, defaultValue = "-1") int procInNum,
			@Parameter(description = "количество процессов обработки на отправку")
			@RequestParam(value = "procoutnum", required = false, defaultValue = "-1") int procOutNum) {
		// A parameter that is omitted comes in as -1, and any negative value is replaced by the
		// configured default for that kind. For example, procinnum=2 alone gives (processInOutDef,
		// 2, processOutDef).
		ProcessCount processCount = ProcessCount.make(
				procInOutNum < 0 ? configService.getProcessInOutDef() : procInOutNum,
				procInNum < 0 ? configService.getProcessInDef() : procInNum,
				procOutNum < 0 ? configService.getProcessOutDef() : procOutNum);
		log.info("Request Resume Worker: {}", processCount.getCountStr());
		// isMinValid runs after the defaults are filled in, so configured defaults that fail the
		// minimum are rejected with 400 too.
		if (!processCount.isMinValid()) {
			log.error("Request resumeWorker: bad min count");
			return ResponseEntity.badRequest().body(
					"Недостаточное количество процессов обработки: минимум " +
							"один общий или по одному на прием и отправку"
			);
		}
		try {
			// startWorkers gets the merged counts. It can block and throw InterruptedException,
			// which is handled separately below.
			processControlService.startWorkers(processCount);
			return new ResponseEntity<>("resume ok", HttpUtil.getTextHeaders(), HttpStatus.OK);
		} catch (InterruptedException e) {
			log.trace("Request Resume Worker interrupted");
			// Restores the thread's interrupt flag that catching InterruptedException cleared, so
			// code further up the request thread can still see the interruption.
			Thread.currentThread().interrupt();
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		} catch (ProcessManagerException e) {
			log.trace("Request Resume Worker fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@GetMapping("/banks/activeitvs")
	@Operation(summary = "Получение списка описаний ИТВ филиалов с состоянием разрешения обработки",
			description = "Возврат списка описаний ИТВ филиалов текущего профиля с состоянием разрешения обработки, " +
					"пустой список если описаний филиалов нет"
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Список описаний ИТВ филиала с состоянием разрешения обработки",
					content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(
							description = "описание ИТВ филиала с состоянием разрешения обработки",
							implementation = BankActiveItvDto.class)))
			)})
	public ResponseEntity<?> getBanksActiveItvDtos() {
		// No exceptions are caught here, so anything the service throws reaches Spring's default
		// error handling.
		log.info("Request bank active foiv get");
		List<BankActiveItvDto> ids = processControlService.getBanksActiveItvDtos();
		log.trace("Request bank active foiv return: {}", ids);
		// The list is sent with JSON headers, and Spring serializes the DTOs into the body.
		return new ResponseEntity<>(ids, HttpUtil.getJsonHeaders(), HttpStatus.OK);
	}

	@PutMapping("/bank/enablejsonitvs")
	@Operation(summary = "Разрешение обработки ИТВ филиала по списку ИТВ",
			description = "Разрешение обработки ИТВ филиала по списку json-ид ИТВ (строка с json-ид, разделенными запятой)"
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Список разрешенных для обработки ИТВ филиала",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Некорректный филиал, ошибка при обработке, сохранении или обработке списка ИТВ",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> enableJsonItvs(
			@Parameter(description = "строковый идентификатор филиала", required = true) @RequestParam("strid") String strId,
			@Parameter(description = "список json-ид ИТВ для разрешения обработки", required = true) @RequestParam("jsonitvlist") String jsonItvList) {
		log.debug("Request Enable JsonItvs: {}: {}", strId, jsonItvList);
		try {
			// The branch id is checked against the current profile first. A failure throws an
			// exception from the multi-catch below, so no ITV config is changed.
			multiProfileService.checkProfileWithStrId(strId, false);
			// The list is trimmed, lowercased and split on commas with any surrounding whitespace,
			// then mapped to internal ITV ids in a Set, so repeated entries count once. For
			// example, " Abc , DEF,abc" becomes ["abc","def","abc"] before the mapping.
			Set<String> itvs = FoivItv.jsonIdsToIds(Arrays.asList(jsonItvList.trim().toLowerCase().split("\\s*,\\s*")));
			// Passing true as the enable flag adds the given ITVs for the branch, and the service
			// returns the branch's resulting internal ids. These are mapped back to json ids for
			// the response.
			Collection<String> res = FoivItv.idsToJsonIds(processControlService
					.applyAndUpdateItvConfig(strId, itvs, true, true));
			// No explicit headers are set, so Spring content negotiation decides how the
			// collection is serialized.
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (MultiProfileException | BankIdCheckException | ProcessManagerException | WorkTicketException e) {
			log.trace("Request Enable JsonItvs fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/bank/disablejsonitvs")
	@Operation(summary = "Запрет обработки ИТВ филиала по списку ИТВ",
			description = "Запрет обработки ИТВ филиала по списку json-ид ИТВ (строка с json-ид, разделенными запятой)"
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Список разрешенных для обработки ИТВ филиала",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Некорректный филиал, ошибка при обработке, сохранении или обработке списка ИТВ",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> disableJsonItvs(
			@Parameter(description = "строковый идентификатор филиала", required = true) @RequestParam("strid") String strId,
			@Parameter(description = "список json-ид ИТВ для запрета обработки", required = true) @RequestParam("jsonitvlist") String jsonItvList) {
		log.debug("Request Disable JsonItvs: {}: {}", strId, jsonItvList);
		try {
			multiProfileService.checkProfileWithStrId(strId, false);
			// Parsed exactly as in enableJsonItvs: trimmed, lowercased, split on commas and
			// collapsed into a Set of internal ids.
			Set<String> itvs = FoivItv.jsonIdsToIds(Arrays.asList(jsonItvList.trim().toLowerCase().split("\\s*,\\s*")));
			// Same call as enableJsonItvs except the enable flag is false. The response is again
			// the ITVs the service returns for the branch, as json ids.
			Collection<String> res = FoivItv.idsToJsonIds(processControlService
					.applyAndUpdateItvConfig(strId, itvs, false, true));
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (MultiProfileException | BankIdCheckException | ProcessManagerException | WorkTicketException e) {
			log.trace("Request Disable JsonItvs fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/bank/resumejsonitvdirs")
	@Operation(summary = "Возобновление обработки приостановленных направлений обмена ИТВ филиала по списку ИТВ и направлений обмена",
			description = "Возобновление обработки приостановленных направлений обмена ИТВ филиала по списку пар " +
					"json-ид ИТВ/направление обмена (строка с json-ид и направлением обмена, разделенными запятой, пары" +
					" раделяются точной с запятой)"
	)
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Список разрешенных для обработки ИТВ филиала",
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Некорректный филиал, ошибка при обработке, сохранении или обработке списка ИТВ",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> resumeJsonItvs(
			@Parameter(description = "строковый идентификатор филиала", required = true) @RequestParam("strid") String strId,
			@Parameter(description = "список пар (json-ид ИТВ,напрвление обмена) для возобновления обработки", required = true) @RequestParam("jsonitvdirlist") String jsonItvDirList) {
		log.debug("Request Resume JsonItvDirs: {}: {}", strId, jsonItvDirList);
		try {
			// The branch must belong to the current profile before any suspended ticket is
			// touched.
			multiProfileService.checkProfileWithStrId(strId, false);
			Set<String> itvDirs = new HashSet<>();
			// The list is split on semicolons only. Each pair string keeps its inner comma and its
			// letter case, and is not lowercased, unlike the ITV lists above. For example "a,x ;
			// b,y" becomes {"a,x","b,y"}.
			Collections.addAll(itvDirs, jsonItvDirList.trim().split("\\s*;\\s*"));
			// The pair strings are handed over unparsed, so their format is interpreted only by
			// resumeSuspendedTickets.
			processManagerService.resumeSuspendedTickets(strId, itvDirs);
			// The response lists the branch's currently enabled ITVs after the resume, as json
			// ids. It does not list the directions that were resumed.
			Collection<String> res = FoivItv.idsToJsonIds(processManagerService.getEnabledItvs(strId));
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (MultiProfileException e) {
			log.trace("Request Disable JsonItvDirss fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/process/interval/reset")
	@Operation(summary = "Сброс интервалов обработки на прием и/или отправку",
			description = "Сброс интервалов обработки на прием и/или отправку для заданного филиала и ИТВ")
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Ok",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "400",
					description = "Сообщение об ошибке при некорректном ид филиала или ИТВ",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<String> resetInterval(
			@Parameter(description = "строковый идентификатор филиала") @RequestParam("strid") String strId,
			@Parameter(description = "json-ид ИТВ") @RequestParam("jsonitv") String jsonItv,
			@Parameter(description = "признак сброса отправки") @RequestParam(value = "send", required = false, defaultValue = "true") boolean send,
			@Parameter(description = "признак сброса приема") @RequestParam(value = "receive", required = false, defaultValue = "true") boolean receive) {
		log.info("Request Reset Interval: {}-{} send-{} receive-{}", strId, jsonItv, send, receive);
		// Resolved before the branch id is checked. A null result marks an unknown json id and is
		// rejected further down.
		final FoivItv foivItv = FoivItv.jsonIdToItv(jsonItv);
		try {
			// A malformed branch id is answered with 400 and the checker's message, before the ITV
			// id is examined.
			BankIdUtil.checkStrId(strId);
		} catch (BankIdCheckException e) {
			log.error("Request Reset Interval strId error: {}", e.getMessage());
			return ResponseEntity.badRequest().body(e.getMessage());
		}
		if (foivItv == null) {
			log.error("Request Reset Interval unknown jsonItv: {}", jsonItv);
			return ResponseEntity.badRequest().body(String.format("Некорректный ИТВ: %s", jsonItv));
		}
		// send and receive both default to true, so a request with neither flag resets both
		// directions. If both are false, the handler still replies "ok" without resetting
		// anything.
		if (send) {
			// Resetting the send side clears the stream timeout for this ITV and branch, and also
			// the outgoing ticket.
			StreamProcessService.resetTimeout(foivItv, strId);
			processManagerService.resetTicket(strId, foivItv, ItvDir.DIR_OUT);
		}
		if (receive) {
			// Resetting the receive side touches only the incoming ticket. No stream timeout is
			// cleared for it.
			processManagerService.resetTicket(strId, foivItv, ItvDir.DIR_IN);
		}
		return new ResponseEntity<>("ok", HttpStatus.OK);
	}

	@GetMapping("/ticket/info")
	@Operation(hidden = true)
	public ResponseEntity<?> getTicketInfo(@RequestParam(value = "what", required = false, defaultValue = "qwdsbep") String what) {
		log.trace("Request Ticket Info");
		// Each letter in the lowercased `what` parameter turns on one section, and the default
		// "qwdsbep" turns them all on. Sections appear in the fixed order q, w, d, s, b, e, p
		// whatever the order of the letters, so "sq" gives the queue section first, then the
		// suspended one.
		List<String> res = new ArrayList<>();
		if (what.toLowerCase().contains("q")) {
			List<String> tidQ = processManagerService.getTicketIdsInQueue();
			res.add(String.format("TidInQueue: %d %s", tidQ.size(), tidQ.toString()));
		}
		if (what.toLowerCase().contains("w")) {
			List<String> tidP = processManagerService.getProcessedTicketIds();
			res.add(String.format("TidInWork: %d %s", tidP.size(), tidP.toString()));
		}
		if (what.toLowerCase().contains("d")) {
			List<String> tidD = processManagerService.getDisabledTicketIds();
			res.add(String.format("TidDisabled: %d %s", tidD.size(), tidD.toString()));
		}
		if (what.toLowerCase().contains("s")) {
			List<String> tidS = processManagerService.getSuspendedTicketIds();
			// The suspended line shows the number of suspended ticket ids, then a slash and the
			// size of getSuspendedTids, then the id list.
			int tickets = processManagerService.getSuspendedTids().size();
			res.add(String.format("TidSuspended: %d/%d %s", tidS.size(), tickets, tidS.toString()));
		}
		if (what.toLowerCase().contains("b")) {
			List<String> idsG = processManagerService.getGeneration();
			res.add(String.format("BankInWork: %d %s", idsG.size(), idsG.toString()));
		}
		if (what.toLowerCase().contains("e")) {
			// Goes through the profile's branch ids from getBankIds(false) and prints enabled
			// tickets only for branches that isBankProcessed reports as being processed.
			for (final BankIds ids : multiProfileService.getBankIds(false)) {
				if (processManagerService.isBankProcessed(ids.getStrId())) {
					List<String> tidE = processManagerService.getEnabledTicketIds(ids.getStrId());
					res.add(String.format("TidEna (%s): %d %s", ids.getStrId(), tidE.size(), tidE.toString()));
				}
			}
		}
		if (what.toLowerCase().contains("p")) {
			final String deferredStrId = processManagerService.getDeferredStrId();
			final String delayedStrId = processManagerService.getDelayedStrId();
			// A null deferred or delayed branch id is printed as "-".
			res.add(String.format("Profiles deferred/delayed: %s / %s", ObjectUtil.nvl(deferredStrId, "-"), ObjectUtil.nvl(delayedStrId, "-")));
		}
		// Sections are joined with blank lines between them. If `what` selects no section, the
		// body is an empty string with status 200.
		return new ResponseEntity<>(String.join("\n\n", res), HttpStatus.OK);
	}

	// To test and debug
	// -----------------
	@PutMapping("/worker/test/start")
	@Operation(hidden = true, summary = "Генерация маркеров, списков разрешенных и запуск обработчиков",
			description = "Генерация маркеров, списков разрешенных и запуск (разрешение работы) обработчиков")
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Ok",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Ошибка при запуске обработчиков",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> startWorker() {
		log.debug("Request Start Worker");
		try {
			// One service call creates the tickets and enabled lists and then starts the workers.
			// Only ProcessManagerException is mapped to 500.
			processControlService.setupTicketAndStartWorker();
			return new ResponseEntity<>("start ok", HttpUtil.getTextHeaders(), HttpStatus.OK);
		} catch (ProcessManagerException e) {
			log.trace("Request Start Worker fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PutMapping("/worker/test/stop")
	@Operation(hidden = true, summary = "Останов обработчиков",
			description = "Останов (запрет работы) обработчиков")
	@ApiResponses({
			@ApiResponse(responseCode = "200",
					description = "Ok",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))),
			@ApiResponse(responseCode = "500",
					description = "Ошибка при остановке обработчиков",
					content = @Content(mediaType = "text/plain", schema = @Schema(implementation = String.class)))
	})
	public ResponseEntity<?> stoptWorker() {
		log.debug("Request Stop Worker");
		try {
			// Calls stopWorker on the process manager directly, whereas the suspend endpoint goes
			// through stopWorkers on the control service.
			processManagerService.stopWorker();
			return new ResponseEntity<>("stop ok", HttpUtil.getTextHeaders(), HttpStatus.OK);
		} catch (ProcessManagerException e) {
			log.trace("Request Stop Worker fail: {}", e.getMessage());
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// ===========================================================================================
}
