/*
 * Spring service that runs loads of NSI files through NsiCoFileService.doLoad, either on a manual
 * call or from a scheduler that checks once a minute. It keeps the control state in status entries
 * held by NsiCoEntityService: ENABLE, STATUS, INTERVAL, LASTEND and LASTUSER. Every status
 * check-and-update runs under lockStatus, but the load itself runs outside the lock. A start is
 * refused while STATUS is set. Each run records a request keyed by its start timestamp and
 * completes it with the load result. Every status change publishes the UI status list.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.JsonUtil;
import ru.ixravik.delta.psd.db.model.UserInfo;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.nsi.dto.NsiCoLoadResult;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequest;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoStatus;
import ru.ixravik.delta.psd.nsi.enums.NsiCoStatus;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;
import ru.ixravik.delta.psd.nsi.service.NsiCoControlService;
import ru.ixravik.delta.psd.nsi.service.NsiCoEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiCoFileService;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@Service
public class NsiCoControlServiceImpl implements NsiCoControlService {
	private static final Logger log = LoggerFactory.getLogger(NsiCoControlServiceImpl.class);
	/**
	 * Messages for the NsiCoException thrown when a state change or a run is refused.
	 */
	final static String ALREADY_ENABLED = "Загрузка из ЦО уже запущена";
	final static String ALREADY_DISABLED = "Загрузка из ЦО уже остановлена";
	final static String LOAD_DISABLED = "Загрузка из ЦО не разрешена и не может быть выполнена";
	final static String LOAD_ALREADY_RUN = "Загрузка из ЦО в данный момент уже выполняется";
	final static String USER_UNKNOWN = "<неизвестно>";
	/**
	 * Optional override of the scheduler interval, in minutes. Null, zero or negative means no
	 * override.
	 */
	@Value("${nsi.co.load.test.interval:#{null}}")
	 private Integer testInterval;	
	
	private final NsiCoEntityService nsiCoEntityService;
	private final NsiCoFileService nsiCoFileService;
	private final NotificationService notificationService;
	private final UserRoleService userRoleService;
	/**
	 * Makes each read-check-write sequence on the status entries atomic with respect to the other
	 * methods of this instance.
	 */
	private final Object lockStatus = new Object();

	public NsiCoControlServiceImpl(NsiCoEntityService nsiCoEntityService, NsiCoFileService nsiCoFileService, NotificationService notificationService, UserRoleService userRoleService) {
		this.nsiCoEntityService = nsiCoEntityService;
		this.nsiCoFileService = nsiCoFileService;
		this.notificationService = notificationService;
		this.userRoleService = userRoleService;
	}
	
	/**
	 * STATUS still set at startup means a load never reached its cleanup. Without this reset,
	 * every manual and scheduled run would be refused with LOAD_ALREADY_RUN. A failure here is
	 * only logged, so startup goes on.
	 */
	@PostConstruct
	public void initService() {
		try {
			boolean status = nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.STATUS);
			if (status) {
				log.warn("initService: status is set, reset in progress...");
				nsiCoEntityService.setNsiCoStatusBoolean(NsiCoStatus.STATUS, false);
				nsiCoEntityService.restoreStatusAfterBreak();
			}
		} catch (NsiCoException e) {
			log.error("initService error get or set STATUS: {}", e.getMessage());
		}		
	}
	
	@Override
	public List<DeltaNsiCoStatus> listNsiCoStatus(boolean ui) {
		return ui ? nsiCoEntityService.listNsiCoStatusUI() : nsiCoEntityService.listNsiCoStatus();
	}
	
	@Override
	public List<DeltaNsiCoRequest> listNsiCoRequest() {
		return nsiCoEntityService.listNsiCoRequest();
	}
	
	@Override
	public List<DeltaNsiCoRequestFile> listNsiCoRequestFile() {
		return nsiCoEntityService.listNsiCoRequestFile();
	}
	
	@Override
	public List<DeltaNsiCoRequestFile> listNsiCoRequestFileByReqTs(LocalDateTime reqTs) throws NsiCoException {
		return nsiCoEntityService.listNsiCoRequestFileByReqTs(reqTs);
	}	
	
	@Override
	public void enable() throws NsiCoException {
		// The check and the set happen under one lock, so two concurrent enables cannot both pass.
		// The enabling user is stored as LASTUSER, and automatic runs later use it as the request
		// name.
		synchronized (lockStatus) {
			if (nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.ENABLE)) {
				throw new NsiCoException(ALREADY_ENABLED);
			}
			
			nsiCoEntityService.setNsiCoStatusString(NsiCoStatus.LASTUSER, getCurrentUserNameIfSet());
			nsiCoEntityService.setNsiCoStatusBoolean(NsiCoStatus.ENABLE, true);
			notifyUpdateStatus();
		}
	}

	@Override
	public void disable() throws NsiCoException {
		synchronized (lockStatus) {
			if (!nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.ENABLE)) {
				throw new NsiCoException(ALREADY_DISABLED);
			}
			
			nsiCoEntityService.setNsiCoStatusBoolean(NsiCoStatus.ENABLE, false);
			notifyUpdateStatus();
		}
	}
	
	@Override
	public void setInterval(int interval) throws NsiCoException {
		// Clamps the interval to 1..24 hours, since the scheduler multiplies it by 60. For
		// example, 0 becomes 1, 30 becomes 24, and 5 stays 5.
		int real_interval = Math.min(Math.max(interval, 1), 24);

		synchronized (lockStatus) {
			nsiCoEntityService.setNsiCoStatusInteger(NsiCoStatus.INTERVAL, real_interval);
			notifyUpdateStatus();
		}
	}
	
	/**
	 * A manual run is allowed while loading is disabled but refused while STATUS is set. An
	 * automatic run is refused when disabled or while STATUS is set.
	 */
	@Override
	public void startCoGet(boolean manual) throws NsiCoException {
		LocalDateTime reqTs;
		
		/* блокируем ресурс одновременности запуска руч/авто */
		synchronized (lockStatus) {
			boolean enable = nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.ENABLE);
			boolean status = nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.STATUS);
			
			if (!manual && !enable)
				throw new NsiCoException(LOAD_DISABLED);
			if (status)
				throw new NsiCoException(LOAD_ALREADY_RUN);
			
			// The start time, truncated to whole seconds, identifies the request in
			// initNsiCoRequest, doLoad and updateNsiCoRequest.
			reqTs = LocalDateTime.now().withNano(0);
			
			// A manual run is named after the calling user. An automatic run is named after
			// LASTUSER, the user who last enabled loading.
			String name = manual ? getCurrentUserNameIfSet() : getNsiCoUserName();
			nsiCoEntityService.initNsiCoRequest(reqTs, name);			
			log.trace("startCoLoad reqTs: {}", DateUtil.fromLocalDateTime(reqTs, null));
			nsiCoEntityService.updateStatusBeforeLoad(reqTs);
			
			notifyUpdateStatus();
		}
		
		/* загрузка вне блокировки, одновременность контролируется флагом STATUS */
		boolean finished = false;
		// finished becomes true only after the end status and the request result are saved. If
		// doLoad or any step before that throws, the finally block clears STATUS and restores the
		// status, so later runs are not blocked. The exception still propagates.
		try {
			notificationService.sendMessage(NoticeTopic.NSI_CO_BEGIN, "");
			NsiCoLoadResult nsiCoLoadResult = nsiCoFileService.doLoad(reqTs);
			notificationService.sendMessage(NoticeTopic.NSI_CO_END, "");

			/* блокируем ресурс одновременности завершения руч/авто */
			synchronized (lockStatus) {
				// INTERVAL is read after the load finishes, so a change made during the load is
				// used here.
				int interval = nsiCoEntityService.getNsiCoStatusInteger(NsiCoStatus.INTERVAL);
				LocalDateTime endTs = LocalDateTime.now().withNano(0);
			
				nsiCoEntityService.updateStatusAfterLoad(endTs, interval, nsiCoLoadResult.getFileAll(), nsiCoLoadResult.getFileErr());
				nsiCoEntityService.updateNsiCoRequest(reqTs, endTs, nsiCoLoadResult);
				finished = true;
			
				notifyUpdateStatus();
			}
		} finally {
			if (!finished) {
				synchronized (lockStatus) {
					try {
						// An NsiCoException in this cleanup is logged and not rethrown, so it does
						// not replace the exception that ended the try block.
						nsiCoEntityService.setNsiCoStatusBoolean(NsiCoStatus.STATUS, false);
						nsiCoEntityService.restoreStatusAfterBreak();
					} catch (NsiCoException e) {
						log.error("startCoGet error reset STATUS: {}", e.getMessage());
					}
					notifyUpdateStatus();
				}
			}
		}
	}	
	
	/**
	 * fixedDelay counts from the end of the previous call, so a long load delays the next check.
	 * The first check comes 65 s after start.
	 */
	@Scheduled(initialDelay = 65000, fixedDelay = 60000)
	private void handlerNsiCoGet() {
		log.trace("handlerNsiCoGet start");
		// Assigned inside the locked block. Every path that leaves it without assigning returns,
		// so minutes is set when it is logged.
		int minutes;
		
		// A false result or a read error in any of the three checks ends this tick without
		// starting a load.
		synchronized (lockStatus) {
			try {
				boolean enable = nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.ENABLE);
				if (!enable) {
					log.trace("handlerNsiCoGet disabled");
					return;
				}
			} catch (NsiCoException e) {
				log.error("handlerNsiCoGet getNsiCoStatus ENABLE: {}", e.getMessage());
				return;
			}	
			
			try {
				boolean status = nsiCoEntityService.getNsiCoStatusBoolean(NsiCoStatus.STATUS);
				if (status) {
					log.trace("handlerNsiCoGet already running");
					return;
				}
			} catch (NsiCoException e) {
				log.error("handlerNsiCoGet getNsiCoStatus STATUS: {}", e.getMessage());
				return;
			}					
			
			try {
				LocalDateTime lastEnd = nsiCoEntityService.getNsiCoStatusDatetime(NsiCoStatus.LASTEND);
				Integer interval = nsiCoEntityService.getNsiCoStatusInteger(NsiCoStatus.INTERVAL);

				/* интервал в минутах */
				minutes = (interval == null) ? 60 : interval * 60;	
				
				/* тестовый интервал */
				if (getTestInterval() != 0)
					minutes = getTestInterval();
				
				// A load starts if no run has ended yet, or once LASTEND plus minutes has passed.
				// For example, LASTEND 10:00 with 180 minutes starts on the first tick after
				// 13:00.
				boolean start = (lastEnd == null) ? true : lastEnd.plusMinutes(minutes).isBefore(LocalDateTime.now()); 
				if (!start) {
					log.trace("handlerNsiCoGet next: {}", DateUtil.fromLocalDateTime(lastEnd.plusMinutes(minutes), null));
					return;
				}
			} catch (NsiCoException e) {
				log.error("handlerNsiCoGet getNsiCoStatus LASTEND|INTERVAL: {}", e.getMessage());
				return;
			}
			
		}
		try {
			log.info("handlerNsiCoGet CoGet begin ({})", minutes);
			// Called after lockStatus is released; startCoGet checks STATUS again under the
			// lock, so the load runs outside it.
			startCoGet(false);
			log.info("handlerNsiCoGet CoGet end ({})", minutes);
		} catch (NsiCoException e) {
			log.error("handlerNsiCoGet CoGet: {}", e.getMessage());
		}	
	}
	
	/**
	 * Sends the UI status list as JSON on NSI_CO_STATUS. A serialization error is only logged, so
	 * callers never fail after their status change is saved.
	 */
	private void notifyUpdateStatus() {
		try {
			notificationService.sendMessage(NoticeTopic.NSI_CO_STATUS, JsonUtil.getJson(nsiCoEntityService.listNsiCoStatusUI()));
		} catch (JsonProcessingException e) {
			log.error("notifyUpdateStatus error: {}", e.getMessage());
		}
	}	
	
	private int getTestInterval() {
		/* получаем тестовый интервал */
		if (testInterval == null || testInterval < 0)
			return 0;
		
		return testInterval;
	}
	
	/**
	 * Uses the name from userRoleService.getUser(), or USER_UNKNOWN when that name is null or
	 * blank.
	 */
	private String getCurrentUserNameIfSet() {
		UserInfo userInfo = userRoleService.getUser();
		if (userInfo.getName() == null || userInfo.getName().isBlank())
			return USER_UNKNOWN;
		
		return userInfo.getName();
	}
	
	/**
	 * Falls back to USER_UNKNOWN when LASTUSER cannot be read or is null or blank.
	 */
	private String getNsiCoUserName() {
		String username = USER_UNKNOWN;
		
		try {
			username = nsiCoEntityService.getNsiCoStatusString(NsiCoStatus.LASTUSER);
		} catch (NsiCoException e) {
			log.error("handlerNsiCoGet get start user error: {}", e.getMessage());
		}
		
		return (username == null || username.isBlank()) ? USER_UNKNOWN : username; 
	}
}
