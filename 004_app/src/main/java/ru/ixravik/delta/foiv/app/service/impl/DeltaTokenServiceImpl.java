/*
 * Keeps the general-purpose delta token that other code attaches to requests to the shell, and
 * refreshes it before it expires. At startup, init checks the initial token from configuration and
 * exchanges it for a general token, and only does so in LDAP mode. The scheduled
 * checkAndRefreshDeltaToken later trades the current token for a new one once refreshTime has
 * passed. An admin or root user can also force a refresh through the security service's client.
 * Token, last hand-out time and refreshTime are shared under one lock, and failures are written to
 * the action log.
 */
package ru.ixravik.delta.foiv.app.service.impl;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.exception.DeltaTokenAccessException;
import ru.ixravik.delta.foiv.common.exception.DeltaTokenException;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.common.service.UserService;
import ru.ixravik.delta.foiv.common.utility.DeltaTokenUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

@Service
public class DeltaTokenServiceImpl implements DeltaTokenService {

    private static final Logger log = LoggerFactory.getLogger(DeltaTokenServiceImpl.class);

    /**
     * Five-minute margin in milliseconds: a new token must outlive it plus the check interval, and
     * refresh is scheduled this long before expiry.
     */
    static final long INT_NEW = 300000L;
    	/** Интервал после получения токена до следующего доступа */
    static final long INT_WAIT = 3000L; 

    	/** Интервал проверки действительности токена [мс] */
    @Value("${token.check.validity.millis}")
	private long validityInterval;

	// отладочные параметры теста сценариев отказа токена
	@Value("${delta.foiv.token.initial.get.fail:false}")
	private boolean dtInitGetFail;
	
	/**
	 * When set, init fails on purpose right after a successful general-token exchange.
	 */
	@Value("${delta.foiv.token.general.get.fail:false}")
	private boolean dtGenGetFail;
	
	/**
	 * When set, every third successful refresh is turned into a failure, with a separate count for
	 * scheduled and admin refreshes.
	 */
	@Value("${delta.foiv.token.general.refresh.fail:false}")
	private boolean dtGenRefreshFail;
	/**
	 * Threshold for the two counters below; a counter reaching it is reset to zero and the refresh
	 * throws.
	 */
	private static final int GEN_NUM_REFRESH_FAIL = 3;
	private int dtGetResreshFailCnt = 0;
	private int dtGetResreshAdminFailCnt = 0;

	/**
	 * Callback given the failure message when a scheduled refresh fails; it is supplied through
	 * setRefAbort.
	 */
	private Consumer<String> refAbort;
	
    private final ConfigService configService;
    private final LoggerService loggerService;
    private final SecurityService securityService;
    private final UserService userService;
    private final NotifyService notifyService;

    /**
     * Set only in init from LDAP mode; when false, the scheduled check does nothing.
     */
    private boolean enabledDT = false;

    /**
     * Guards deltaToken, deltaTokenLastGet and refreshTime so that a hand-out and a replacement
     * cannot interleave.
     */
    private final Object lockDeltaToken = new Object();
    private String deltaToken = null;
    private long deltaTokenLastGet = 0L;
    /**
     * Epoch millis at which the scheduled check should refresh; Long.MAX_VALUE means no refresh is
     * due, which holds until a refresh succeeds.
     */
    private long refreshTime = Long.MAX_VALUE;

    /**
     * Lets the skip message in the scheduled check be logged once instead of on every run.
     */
    private boolean firstRun = true;

    public DeltaTokenServiceImpl(ConfigService configService, LoggerService loggerService, SecurityService securityService, UserService userService, NotifyService notifyService) {
        this.configService = configService;
        this.loggerService = loggerService;
        this.securityService = securityService;
        this.userService = userService;
        this.notifyService = notifyService;
    }

    @PostConstruct
    void init() throws DeltaTokenException {
        // In abort mode the service stays disabled and never throws, so the scheduled check just
        // skips.
        if (configService.isAbort())
        	return;
        
        enabledDT = configService.isModeLdap();
        log.info("DeltaTokenService check delay: {}/{}", validityInterval/1000L, enabledDT ? "enabled" : "disabled");
        
        if (!enabledDT) 
    		return;
        
        // шел в режиме авторизации по LDAP
        String dt = configService.getDeltaToken();
        // With dtInitGetFail set, a present token is handled as if it were missing, but a
        // test-specific message is used.
        if (dt != null && !dtInitGetFail) {
            log.info("DeltaTokenService init: {}", stripToken(dt));
            
        	// Only the format of the initial token is checked here; the shell validates it in the
        	// exchange that follows.
        	if (DeltaTokenUtil.getDeltaToken(dt) == null) {
        		log.error("DeltaTokenService init invalid initial token. Abort starting");
        		Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
                loggerService.logActionEnd(id, "Некорректный начальный токен", ActionStates.ACTION_ERROR);
                throw new DeltaTokenException("Ошибка обработки токена: некорректный токен. Аварийное завершение");
        	}
        	log.info("DeltaTokenService init token ok");
        	
            // Any exception from this block stops startup, because an exception from a
            // PostConstruct method fails creation of the bean.
            try {
            	refreshDeltaToken(dt);
            	if (!dtGenGetFail)
            		return;
            	String msg = "DeltaTokenService init: general token test fail"; 
        		log.warn("DeltaTokenService init: general token test fail");
                throw new DeltaTokenException(msg);
            } catch (DeltaTokenException e) {
            	log.error("checkAndRefreshDeltaToken refresh fail: {}", e.getMessage());
            	Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
                loggerService.logActionEnd(id, String.format("Не получен или не корректен общий токен: %s", e.getMessage()), ActionStates.ACTION_ERROR);
                throw new DeltaTokenException(e.getMessage() + ". Аварийное завершение");
            }
        } else {
        	log.error("DeltaTokenService init: initial token not set. Abort starting");
        	Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
    		// Reached with a non-null token only through the test flag, so that case is logged as
    		// a warning event before the action ends in error.
    		if (dt != null) {
    			String msg = "DeltaTokenService init: initial token test fail"; 
    			log.warn(msg);
                loggerService.logEvent(id, msg, "Инициализация", EventStates.WARNING);
    		}
    		loggerService.logActionEnd(id, "Не получен начальный токен", ActionStates.ACTION_ERROR);
            if (dt == null)
            	throw new DeltaTokenException("Ошибка обработки токена: не передан. Аварийное завершение");
            throw new DeltaTokenException("Тестовая ошибка обработки токена: не передан. Аварийное завершение");
        }
	}
    
    /**
     * Each of these four helpers goes through getDeltaToken, so each also stamps the last hand-out
     * time that refreshDeltaToken waits on.
     */
    public HttpEntity<Void> getHttpEntityWithDeltaToken() {
        return DeltaTokenUtil.getHttpEntityWithDeltaToken(getDeltaToken());
    }

    public HttpEntity<Void> getHttpEntityWithDeltaToken(MediaType mediaType) {
        return DeltaTokenUtil.getHttpEntityWithDeltaToken(getDeltaToken(), mediaType);
    }

    public HttpHeaders getHttpHeadersWithDeltaToken() {
        return DeltaTokenUtil.getHttpHeadersWithDeltaToken(getDeltaToken());
    }

    public HttpHeaders getHttpHeadersWithDeltaToken(MediaType mediaType) {
        return DeltaTokenUtil.getHttpHeadersWithDeltaToken(getDeltaToken(), mediaType);
    }
    
    public String getDeltaToken() {
    	synchronized (lockDeltaToken) {
            // Records when the token was last given out so that refreshDeltaToken can delay a
            // replacement by up to INT_WAIT after it.
            deltaTokenLastGet = System.currentTimeMillis();	// обеспечиваем минимальную паузу с последнего получения дельта-токена
            log.trace("getDeltaToken: {}", stripToken(deltaToken));
    		return deltaToken;
    	}
    }
    
    @Override
    public void refreshDeltaTokenAsAdmin() throws DeltaTokenException, DeltaTokenAccessException {
        // Only ADMIN and ROOT may force a refresh; any other role gets DeltaTokenAccessException
        // without a request being sent.
        UserService.UserRole userRole = UserService.UserRole.getUserRole(userService.getUser().getRole());
        boolean isPermitted = (userRole == UserService.UserRole.ADMIN) || (userRole == UserService.UserRole.ROOT);
    	if (isPermitted) {
            try {
            	// A null argument makes refreshDeltaToken request the token with the security
            	// service's client rather than with the current delta token.
            	refreshDeltaToken(null);
            	// Test path: the third successful admin refresh with the flag set throws, and the
            	// counter restarts. The new token stays in place, since it was stored before the
            	// throw.
            	if (dtGenRefreshFail) {
            		dtGetResreshAdminFailCnt++;
            		if (dtGetResreshAdminFailCnt >= GEN_NUM_REFRESH_FAIL) {
            			dtGetResreshAdminFailCnt = 0;
	            		String msg = "checkAndRefreshDeltaToken: token refresh test fail"; 
	            		log.warn("checkAndRefreshDeltaToken: token refresh test fail");
	                    throw new DeltaTokenException(msg);
            		}
            	}
        	} catch (DeltaTokenException e) {
                log.error("checkAndRefreshDeltaToken refresh fail: {}", e.getMessage());
                Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
                loggerService.logActionEnd(id, String.format("Не обновлен общий токен: %s", e.getMessage()), ActionStates.ACTION_ERROR);
                throw e;
            }
    	} else {
    		throw new DeltaTokenAccessException("не администратор или суперпользователь");
    	}
    }

    /**
     * First run one minute after startup, then each run starts validityInterval millis after the
     * previous one ends.
     */
    @Scheduled(initialDelay = 1L * 60L * 1000L, fixedDelayString = "${token.check.validity.millis}")
    public void checkAndRefreshDeltaToken() {
        log.trace("checkAndRefreshDeltaToken");
        
        if (!enabledDT) { // если шел не в режиме авторизации по LDAP
        	if (firstRun)	// сообщаем только при запуске, чтобы не забивать лог в дальнейшем
            	log.trace("checkAndRefreshDeltaToken skip");
        	firstRun = false;
            return;
        }
        
        // Remaining time until the scheduled refresh; for example, 150000 ms left is logged as 2
        // minutes, and anything under 60000 ms as "<1".
        long beforeRefresh = refreshTime - System.currentTimeMillis();
        if (beforeRefresh > 0L) {
        	log.trace("checkAndRefreshDeltaToken wait: {}", beforeRefresh < 60L*1000L ? "<1" : beforeRefresh/(60L*1000L));
            return;
        }
        
        log.trace("checkAndRefreshDeltaToken refresh");
        // Snapshot taken before the refresh so that the catch block can tell whether refreshTime
        // has changed since.
        long seenRefreshTime = refreshTime;
        try {
	        refreshDeltaToken(deltaToken);
	        // After a successful refresh the snapshot holds the new time, so a test failure thrown
	        // below still clears it.
	        seenRefreshTime = refreshTime;
        	if (dtGenRefreshFail) {
        		dtGetResreshFailCnt++;
        		if (dtGetResreshFailCnt >= GEN_NUM_REFRESH_FAIL) {
        			dtGetResreshFailCnt = 0;
            		String msg = "checkAndRefreshDeltaToken: token refresh test fail"; 
                    log.warn("checkAndRefreshDeltaToken: token refresh test fail");
	        		throw new DeltaTokenException(msg);
        		}
        	}
        } catch (DeltaTokenException e) {
	    	log.error("checkAndRefreshDeltaToken refresh fail: {}", e.getMessage());
            Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
            loggerService.logActionEnd(id, String.format("Не обновлен общий токен: %s", e.getMessage()), ActionStates.ACTION_ERROR);
            // The callback is called before the notification is sent, with the same message.
            refAbort.accept(e.getMessage());
        	
        	notifyService.sendMessage(NoticeTopic.DELTA_TOKEN_FAIL, e.getMessage());
        	// Disables further scheduled refreshes only if refreshTime still holds the snapshot.
        	// If an admin refresh stored a newer time in the meantime, that schedule is kept.
        	synchronized (lockDeltaToken) {
        		if (refreshTime == seenRefreshTime)
        			refreshTime = Long.MAX_VALUE;
        	}
	    }
    }
    
    private void refreshDeltaToken(String dt) 
    		throws DeltaTokenException 
    {
    	synchronized (lockDeltaToken) {
    		// For example, if the token was handed out 1000 ms ago, the thread sleeps 2000 ms. A
    		// zero or negative difference means no wait, and so does a difference of INT_WAIT or
    		// more. The lock is held while sleeping, so getDeltaToken callers block too.
    		long del = System.currentTimeMillis() - deltaTokenLastGet;
    		if (del > 0L && del < INT_WAIT) // --- пауза после последней выдачи дельта-токена
    			try {
    				Thread.sleep(INT_WAIT - del);
    			} catch (InterruptedException e) {
    				// Restores the interrupt flag and carries on with the request without the full
    				// pause.
    				Thread.currentThread().interrupt();
    			}
    		DeltaToken dtoken = null;
    		try {
    			// A non-null token is exchanged for a new one; null selects the admin request.
    			dtoken = dt != null ? requestDeltaToken(dt) : requestDeltaTokenAsAdmin();
    		} catch (DeltaTokenException e) {
    			log.error("DeltaTokenService general token not obtained");
    			throw e;
    		}
            
        	log.trace("DeltaTokenService token validity: {}", dtoken.getValidityAsString());		

        	// требуется дельта-токен со сроком действия более 5 минут + интервал проверки
            if (!dtoken.getValidity().isAfter(LocalDateTime.now().plus(INT_NEW + validityInterval, ChronoUnit.MILLIS))) {
                log.error("DeltaTokenService general token validity too short");
                throw new DeltaTokenException(String.format("Период действия токена слишком короткий: %s", dtoken.getValidityAsString()));
            }

            updateToken(dtoken);
    	}
	}

	/**
	 * Called only from refreshDeltaToken while it holds the lock. The validity is a local
	 * date-time read in the system default zone, so a token valid until 12:00 gets a refresh time
	 * of 11:55.
	 */
	private void updateToken(DeltaToken deltaToken) {
		this.deltaToken = deltaToken.getToken();
		refreshTime = ZonedDateTime.of(deltaToken.getValidity(), ZoneId.systemDefault()).toInstant().toEpochMilli() - INT_NEW;	// --- обновление за 5 минут до истечения
	}

	/**
	 * Запрос у шела дельта-токена общего назначения по имеющемуся дельта-токену
	 * @param token: имеющийся дельта-токен
	 * @return полученный дельта-токен или null, если token не задан
	 * @throws DeltaTokenException 
	 */
    private DeltaToken requestDeltaToken(String token) throws DeltaTokenException {
    	if (token == null)
    		return null;

    	log.trace("DeltaTokenService request token by: {}", stripToken(token));

    	// Both request paths use the same shell endpoint, with the plugin name as a query
    	// parameter.
    	URI uri = configService.makeShellUri("/plugin-manager/delta-token", Map.of("pluginName", configService.getPluginName()));

        Result result = null;
        // The token being exchanged is sent in the request headers built by DeltaTokenUtil.
        HttpEntity<Void> httpEntity = DeltaTokenUtil.getHttpEntityWithDeltaToken(token);
        try {
        	// Uses a fresh default RestTemplate, which throws on 4xx and 5xx responses. So the
        	// else branch below handles the remaining statuses other than 200, for example 204.
        	RestTemplate restTemplate = new RestTemplate();
            var response = restTemplate.exchange(uri, HttpMethod.GET, httpEntity, Result.class);
            if (response.getStatusCode() == HttpStatus.OK) {
            	result = response.getBody();
            } else {
                log.error("DeltaTokenService request token fail: {}/{}", response.getStatusCodeValue(), response.getBody());
            }
        } catch (RestClientException e) {
            log.error("DeltaTokenService request token fail: {}", e.getMessage());
        }
        // A failed call leaves result null, which checkDeltaTokenResult turns into a "not
        // obtained" exception.
        return checkDeltaTokenResult(result);
	}

	/**
	 * Запрос у шела дельта-токена общего назначения с правами администратора
	 * @return полученный дельта-токен
	 * @throws DeltaTokenException 
	 */
    private DeltaToken requestDeltaTokenAsAdmin() throws DeltaTokenException {
    	log.trace("DeltaTokenService request token by admin");

    	URI uri = configService.makeShellUri("/plugin-manager/delta-token", Map.of("pluginName", configService.getPluginName()));
        Result result = null;

        try {
            // No request entity is passed; the security service's template supplies the
            // credentials, so no delta token is sent from here.
            ResponseEntity<Result> response = securityService.getRestTemplate().exchange(uri, HttpMethod.GET, null, Result.class);
            if (response.getStatusCode() == HttpStatus.OK) {
            	result = response.getBody();
            } else {
                log.error("DeltaTokenService request token admin fail: {}/{}", response.getStatusCodeValue(), response.getBody());
            }
        } catch (RestClientException e) {
            log.error("DeltaTokenService request token admin fail: {}", e.getMessage());
        }
        return checkDeltaTokenResult(result);
	}

	/**
	 * Turns a shell reply into a DeltaToken or throws. A null reply, a non-zero result code, a
	 * token that DeltaTokenUtil cannot parse, and a missing or invalid validity each give a
	 * distinct message.
	 */
	private DeltaToken checkDeltaTokenResult(Result result) throws DeltaTokenException {
        if (result == null) {
    		log.error("DeltaTokenService check token result null");
            throw new DeltaTokenException("Ошибка получения токена: не получен");
		}
		if (result.getResultCode() != 0) {
    		log.error("DeltaTokenService check token result: {}/{}", result.getResultCode(), result.getMessage());
            throw new DeltaTokenException(String.format("Ошибка получения токена: %d/%s", result.getResultCode(), result.getMessage()));
		}
		
    	// The data field is expected to hold the token string itself; its validity comes from
    	// parsing that string.
    	String dt = (String)result.getData();	        		
    	log.trace("DeltaTokenService check token: {}", stripToken(dt));

    	var json = DeltaTokenUtil.getDeltaToken(dt);
    	if (json == null) {
    		log.error("DeltaTokenService check token: invalid '{}'", stripToken(dt));
            throw new DeltaTokenException("Ошибка получения токена: некорректный токен");
    	}

    	var vdt = DeltaTokenUtil.getValidityDate(json);
    	if (vdt == null) {
    		log.error("DeltaTokenService check token: validity not obtained");
            throw new DeltaTokenException("Ошибка получения токена: не задано или не корректное значение периода действия");
    	}
	    		
    	return new DeltaToken(dt, vdt);
	}

	/**
	 * Every log line that mentions a token goes through this method. Null is returned unchanged.
	 */
	private String stripToken(String token) {
		if (token == null) 
			return null;
		// Only the first 24 characters are kept, followed by "...". Tokens of 24 characters or
		// fewer are logged whole.
		if (token.length() > 24)
			return token.substring(0, 24)+"...";
		
		return token;
	}

	@Override
	public void setRefAbort(final Consumer<String> refAbort) {
		this.refAbort = refAbort;
	}

	/**
	 * Pairs a token string with its expiry. refreshDeltaToken checks the expiry against
	 * LocalDateTime.now, and updateToken reads it in the system default zone.
	 */
	static class DeltaToken {
		String token;
		LocalDateTime validity;
		
		public String getValidityAsString() {
			// Formats the expiry in ISO form with a 'T' between the date and the time, and is used
			// only in log and error messages.
			return validity.format(DateTimeFormatter.ISO_DATE_TIME);
		}

		public DeltaToken(final String token, final LocalDateTime validity) {
			super();
			this.token = token;
			this.validity = validity;
		}

		public String getToken() {
			return token;
		}

		public LocalDateTime getValidity() {
			return validity;
		}
	}
}
