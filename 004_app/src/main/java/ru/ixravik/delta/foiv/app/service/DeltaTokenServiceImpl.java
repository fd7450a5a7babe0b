/*
 * Keeps one shared token for requests to the core and renews it before it expires. At startup,
 * init takes the initial token from configuration and exchanges it for a general token, failing
 * bean creation if that does not work. After that, a scheduled check or an admin-triggered call
 * renews the token through refreshDeltaToken, which stores the token and its next refresh time
 * under lockDeltaToken. Readers get the token, or HTTP headers and entities built around it,
 * through getDeltaToken, which also records the time of each read. When a scheduled renewal fails,
 * the consumer given to setRefAbort is called and a notification is sent.
 */
package ru.ixravik.delta.foiv.app.service;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
public class DeltaTokenServiceImpl implements DeltaTokenService
{
	private static final Logger log = LoggerFactory.getLogger(DeltaTokenServiceImpl.class);

	/* Интервал обновления токена, не позже! */
	static final long INT_NEW = 5 * 60 * 1000L;

	/* Минимальная задержка между запросами токена */
	static final long INT_WAIT = 3 * 1000L;

	/**
	 * Used twice: as the fixed delay between scheduled checks, and as a safety margin when
	 * deciding whether a new token lives long enough.
	 */
	@Value("${token.check.validity.millis}")
	private long validityInterval;

	/**
	 * When true, startup fails with a test error even though an initial token is present.
	 */
	@Value("${delta.foiv.token.initial.get.fail:false}")
	private boolean dtInitGetFail;

	/**
	 * When true, startup fails after the general token has already been obtained and stored.
	 */
	@Value("${delta.foiv.token.general.get.fail:false}")
	private boolean dtGenGetFail;

	/**
	 * When true, every GEN_NUM_REFRESH_FAIL-th successful renewal is turned into a failure,
	 * counted separately for scheduled and admin renewals.
	 */
	@Value("${delta.foiv.token.general.refresh.fail:false}")
	private boolean dtGenRefreshFail;
	
	private final int GEN_NUM_REFRESH_FAIL = 3;

	/* Счетчик попыток при генерируемой ошибке по обновлению токена */
	private int dtGetResreshFailCnt = 0;

	/* Счетчик попыток при генерируемой ошибке по обновлению токена вручную*/
	private int dtGetResreshAdminFailCnt = 0;

	/* Отсечка состояния плагина при невозможности работы ядра по токену */
	private Consumer<String> refAbort;

	@Autowired
	private ConfigService configService;

	@Autowired
	private LoggerService loggerService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private UserService userService;

	@Autowired
	private NotifyService notifyService;

	/* Флаг использования общего токена */

	private boolean enabledDT = false;
	
	/**
	 * Guards the token, its last-read time and the refresh time. refreshDeltaToken holds it across
	 * the wait and the HTTP request, so getDeltaToken blocks while a renewal is in progress.
	 */
	private final Object lockDeltaToken = new Object();
	
	/* Общий токен используемый во всех запросах к ядру */
	private String deltaToken = null; 
	
	/** Время последнего обращения к токену */
	private long deltaTokenLastGet = 0L;

	/* Время обновления токена (обновлять не позже)*/
	private long refreshTime = Long.MAX_VALUE;

	
	@PostConstruct
	void init() throws DeltaTokenException {
		
		/* Проверка использования общего токена */
		enabledDT = configService.isModeLdap();
		// The interval is logged in seconds, e.g. 60000 ms is logged as 60.
		log.info("DeltaTokenService check delay: {}/{}", validityInterval / 1000, enabledDT? "enabled" : "disabled");
		
		// Outside LDAP mode nothing is loaded. The token stays null and checkAndRefreshDeltaToken
		// returns at once.
		if (!enabledDT) 
			return;

		String dt = configService.getDeltaToken();
		
		/* Отладочный симптом нарушения инициализации токена */
		if (dt == null || dtInitGetFail) {
			log.error("DeltaTokenService init: initial token not set. Abort starting");
			// A present token here means only the test flag caused the failure, so a warning event
			// is added to the same action.
			Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
			if (dt != null) {
				String msg = "DeltaTokenService init: initial token test fail";
				log.warn(msg);
				loggerService.logEvent(id, msg, "Инициализация", EventStates.WARNING);
			}
			loggerService.logActionEnd(id, "Не получен начальный токен", ActionStates.ACTION_ERROR);
			
			// The exception message tells a truly missing token apart from a forced test failure.
			// In both cases the exception leaves the method and bean initialisation fails.
			if (dt == null) {
				throw new DeltaTokenException("Ошибка обработки токена: не передан. Аварийное завершение");
			} else {
				throw new DeltaTokenException("Тестовая ошибка обработки токена: не передан. Аварийное завершение");
			}
		}
		
		log.info("DeltaTokenService init: {}", stripToken(dt));
		// Only checks that the initial token parses. Its validity period is not checked here.
		JSONObject dtj = DeltaTokenUtil.getDeltaToken(dt);
		if (dtj == null) {
			log.error("DeltaTokenService init invalid initial token. Abort starting");
			Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
			loggerService.logActionEnd(id, "Некорректный начальный токен", ActionStates.ACTION_ERROR);
			throw new DeltaTokenException("Ошибка обработки токена: некорректный токен. Аварийное завершение");
		}
		
		log.info("DeltaTokenService init token ok");
		
		/* Обновление токена (в т.ч. тесты генерации ошибок) */
		try {
			// The initial token is used only as the credential for requesting the general token.
			// The general token, once validated, replaces it as the stored token.
			refreshDeltaToken(dt);
			// Fires after a successful refresh, so the general token is already stored when
			// startup is aborted.
			if (dtGenGetFail) {
				String msg = "DeltaTokenService init: general token test fail";
				log.warn(msg);
				throw new DeltaTokenException(msg);
			}
		} catch(DeltaTokenException e) {
			log.error("checkAndRefreshDeltaToken refresh fail: {}", e.getMessage());
			Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
			loggerService.logActionEnd(id, String.format("Не получен или не корректен общий токен: %s", e.getMessage()), ActionStates.ACTION_ERROR);
			// The same exception type is rethrown with the abort suffix, so any failure from
			// refreshDeltaToken also stops startup.
			throw new DeltaTokenException(e.getMessage() + ". Аварийное завершение");
		}
		
	}

	/**
	 * Получение общего токена для http запроса
	 */
	public HttpEntity<Void> getHttpEntityWithDeltaToken() {

		// Every accessor below goes through getDeltaToken, so each call also delays the next
		// renewal by up to INT_WAIT.
		return DeltaTokenUtil.getHttpEntityWithDeltaToken(getDeltaToken());
	}

	/**
	 * Получение общего токена с форматом ответа для http запроса 
	 */
	public HttpEntity<Void> getHttpEntityWithDeltaToken(MediaType mediaType) {
		return DeltaTokenUtil.getHttpEntityWithDeltaToken(getDeltaToken(), mediaType);
	}


	public HttpHeaders getHttpHeadersWithDeltaToken() {
		return DeltaTokenUtil.getHttpHeadersWithDeltaToken(getDeltaToken());
	}

	public HttpHeaders getHttpHeadersWithDeltaToken(MediaType mediaType) {
		return DeltaTokenUtil.getHttpHeadersWithDeltaToken(getDeltaToken(), mediaType);
	}


	/**
	 * Получение общего токена от ядра.
	 * Обновление в расписании.
	 */
	public String getDeltaToken(){

		synchronized (lockDeltaToken) {
			// Read by refreshDeltaToken, which waits until INT_WAIT has passed since this moment
			// before requesting a new token.
			deltaTokenLastGet = System.currentTimeMillis();
			log.trace("getDeltaToken: {}", stripToken(deltaToken));
			return deltaToken;
		}
	}

	/**
	 * Принудительное обновление общего токена от ядра от имени администратора
	 */
	@Override
	public void refreshDeltaTokenAsAdmin() throws DeltaTokenException, DeltaTokenAccessException {

		// Only the ADMIN and ROOT roles of the current user may force a renewal. Any other role
		// gets DeltaTokenAccessException before any request is sent.
		UserService.UserRole userRole = UserService.UserRole.getUserRole(userService.getUser().getRole());
		boolean isPermitted = userRole == UserService.UserRole.ADMIN || userRole == UserService.UserRole.ROOT;
		if (!isPermitted)
			throw new DeltaTokenAccessException("не администратор или суперпользователь");

		/* Обновление токена */
		try {
			// Passing null selects requestDeltaTokenAsAdmin, which uses the security service's
			// RestTemplate instead of the current token. This works even after the scheduler has
			// given up.
			refreshDeltaToken(null);
			
			/* Генерация вызова ошибки */
			if (dtGenRefreshFail) {
				// Example: with the flag set, the third admin renewal in a row raises the test
				// error and the counter returns to 0.
				dtGetResreshAdminFailCnt++;
				if (dtGetResreshAdminFailCnt >= GEN_NUM_REFRESH_FAIL) {
					dtGetResreshAdminFailCnt = 0;
					String msg = "checkAndRefreshDeltaToken: token refresh test fail";
					log.warn(msg);
					throw new DeltaTokenException(msg);
				}
			}
		} catch(DeltaTokenException e) {
			log.error("checkAndRefreshDeltaToken refresh fail: {}", e.getMessage());
			Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
			loggerService.logActionEnd(id, String.format("Не обновлен общий токен: %s", e.getMessage()), ActionStates.ACTION_ERROR);
			throw e;
		}
	}


	/**
	 * The first check runs one minute after startup, then validityInterval after each previous run
	 * finishes.
	 */
	@Scheduled(initialDelay = 1 * 60 * 1000, fixedDelayString = "${token.check.validity.millis}")
	public void checkAndRefreshDeltaToken() {

		log.trace("checkAndRefreshDeltaToken");

		/* Проверка использования/переключения */
		if (!enabledDT) {
			log.trace("checkAndRefreshDeltaToken skip");
			return;
		}

		/* Время до запуска обновления (милисекунд) */
		long beforeRefresh = refreshTime - System.currentTimeMillis();

		/* Ожидание обновления */
		if (beforeRefresh > 0) {
			// Logs whole minutes left, e.g. 150000 ms prints 2 and 40000 ms prints "<1".
			log.trace("checkAndRefreshDeltaToken wait: {}", beforeRefresh < 60000 ? "<1" : beforeRefresh / 60000);
			return;
		}
		
		log.trace("checkAndRefreshDeltaToken refresh");
		// Remembers the refresh time this run acted on, so the failure branch does not overwrite a
		// refresh time that a concurrent admin renewal has set in the meantime.
		long seenRefreshTime = refreshTime;
		
		/* Обновление токена (в т.ч. тесты генерации ошибок) */
		try {
			// If the field is null, refreshDeltaToken falls back to the admin request.
			refreshDeltaToken(deltaToken /* может быть null */);
			// Taken after success, so a forced test failure still matches the new value and
			// disables scheduling below.
			seenRefreshTime = refreshTime;
			
			if (dtGenRefreshFail) {
				dtGetResreshFailCnt++;
				if (dtGetResreshFailCnt >= GEN_NUM_REFRESH_FAIL) {
					dtGetResreshFailCnt = 0;
					String msg = "checkAndRefreshDeltaToken: token refresh test fail";
					log.warn(msg);
					throw new DeltaTokenException(msg);
				}
			}
		} catch(DeltaTokenException e) {
			log.error("checkAndRefreshDeltaToken refresh fail: {}", e.getMessage());
			Long id = loggerService.logActionBegin(PluginActions.FOIV_TOKEN_SET);
			loggerService.logActionEnd(id, String.format("Не обновлен общий токен: %s", e.getMessage()), ActionStates.ACTION_ERROR);
			// Invoked without a null check, so setRefAbort must have been called before a
			// scheduled renewal can fail.
			refAbort.accept(e.getMessage());
			notifyService.sendMessage(NoticeTopic.DELTA_TOKEN_FAIL, e.getMessage());
			synchronized (lockDeltaToken) {
				// Long.MAX_VALUE keeps beforeRefresh positive, so scheduled checks only wait. This
				// lasts until a successful admin renewal stores a real refresh time again.
				if (refreshTime == seenRefreshTime)
					refreshTime = Long.MAX_VALUE;
			}
		}
	}

	
	/**
	 * Обновление общего токена (при инициализации, вручную либо по расписанию)
	 * @param dt Токен или null если с правами админа (запросить свежий)
	 * @throws DeltaTokenException 
	 */
	private void refreshDeltaToken(String dt) throws DeltaTokenException {
		
		/* Блокировка записи токена & отсрочка запроса после последнего обращения к токену */
		synchronized (lockDeltaToken) {
			
			// Example: if the token was last read 1000 ms ago, the thread sleeps 2000 ms. The
			// initial value 0 gives a large difference, so there is no wait. If interrupted, the
			// thread restores the interrupt flag and goes on with the request.
			long del = System.currentTimeMillis() - deltaTokenLastGet;
			if (del > 0 && del < INT_WAIT) {
				try {
					Thread.sleep(INT_WAIT - del);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			
			/* Запрос токена и валидация */
			DeltaToken deltaToken = null;
			try {
				// A null argument selects the admin request.
				deltaToken = dt != null ? requestDeltaToken(dt) : requestDeltaTokenAsAdmin();
			} catch(DeltaTokenException e) {
				log.error("DeltaTokenService general token not obtained");
				throw e;
			}
			
			/* Контроль сроков действия */
			log.trace("DeltaTokenService token validity: {}", deltaToken.getValidityAsString());
			// Example: with validityInterval of 60000 ms, the token must expire more than 360000
			// ms from now. This keeps the refresh point, INT_NEW before expiry, at least one
			// scheduler period ahead.
			LocalDateTime valEnd = LocalDateTime.now().plus(INT_NEW + validityInterval, ChronoUnit.MILLIS);
			if (!deltaToken.getValidity().isAfter(valEnd)) {
				log.error("DeltaTokenService general token validity too short");
				throw new DeltaTokenException(String.format("Период действия токена слишком короткий: %s", deltaToken.getValidityAsString()));
			}
			
			/* Обновление токена */
			updateToken(deltaToken);
		}
	}
	
	/**
	 * Сохранение токена (закрытый сеттер)
	 */
	private void updateToken(DeltaToken deltaToken) {
		// refreshTime is set INT_NEW before expiry, reading the validity as system-default local
		// time. Example: a token valid until 12:00 local is refreshed from 11:55. This is called
		// only from refreshDeltaToken, under the lock.
		this.deltaToken = deltaToken.getToken();
		
		/* Время обновления в миллисекундах (за INT_NEW до окончания действия) */
		refreshTime = ZonedDateTime.of(deltaToken.getValidity(), ZoneId.systemDefault()).toInstant().toEpochMilli() - INT_NEW;
	}
	
	
	/**
	 * Запрос токена от ядра
	 * @throws DeltaTokenException 
	 */
	private DeltaToken requestDeltaToken(String token) throws DeltaTokenException
	{
		// Not reached from refreshDeltaToken, which sends null tokens to the admin request
		// instead.
		if (token == null) {
			return null;
		}

		log.trace("DeltaTokenService request token by: {}", stripToken(token));
		
		// Both request paths call the same shell endpoint with the plugin name. They differ only
		// in the credentials they send.
		URI uri = configService.makeShellUri("/plugin-manager/delta-token", 
				Map.of("pluginName", configService.getPluginName()));

		Result result = null;

		HttpEntity<Void> httpEntity = DeltaTokenUtil.getHttpEntityWithDeltaToken(token);
		try {
			// A new RestTemplate is built for each call, with the token carried in the entity's
			// headers.
			RestTemplate restTemplate = new RestTemplate();
			ResponseEntity<?> response = restTemplate.exchange(uri, HttpMethod.GET, httpEntity, Result.class);
			// A non-200 response leaves result null. RestTemplate's default error handler throws
			// on 4xx and 5xx, so those end in the catch. Both cases reach checkDeltaTokenResult
			// with null and fail there.
			if (response.getStatusCode() == HttpStatus.OK) {
				result = (Result) response.getBody();
			} else {
				log.error("DeltaTokenService request token fail: {}/{}", response.getStatusCodeValue(), response.getBody());
			}
		} catch (RestClientException e) {
			log.error("DeltaTokenService request token fail: {}", e.getMessage());
		}
		
		return checkDeltaTokenResult(result);
		
	}
	
	/**
	 * Запрос токена от имени администратора
	 * @throws DeltaTokenException 
	 */
	private DeltaToken requestDeltaTokenAsAdmin() throws DeltaTokenException
	{
		log.trace("DeltaTokenService request token by admin");
		
		URI uri = configService.makeShellUri("/plugin-manager/delta-token", 
				Map.of("pluginName", configService.getPluginName()));

		Result result = null;
		try {
			// No entity is sent; authentication comes from the RestTemplate supplied by the
			// security service.
			ResponseEntity<?> response = securityService.getRestTemplate().exchange(uri, HttpMethod.GET, null, Result.class);
			if (response.getStatusCode() == HttpStatus.OK) {
				result = (Result) response.getBody();
			} else {
				log.error("DeltaTokenService request token admin fail: {}/{}", response.getStatusCodeValue(), response.getBody());
			}
		} catch (RestClientException e) {
			log.error("DeltaTokenService request token admin fail: {}", e.getMessage());
		}
		
		return checkDeltaTokenResult(result);
	}
	
	
	/**
	 * Обработка результата запроса токена от ядра, в том числе проверка кода ответа
	 * @throws DeltaTokenException 
	 */
	private DeltaToken checkDeltaTokenResult(Result result) throws DeltaTokenException {

		/* Запрос завершен */
		if (result == null) {
			log.error("DeltaTokenService check token result null");
			throw new DeltaTokenException("Ошибка получения токена: не получен");
		}

		// A non-zero code from the shell is a failure. Its code and message are copied into the
		// exception text.
		if (result.getResultCode() != 0) {
			log.error("DeltaTokenService check token result: {}/{}", result.getResultCode(), result.getMessage());
			throw new DeltaTokenException(String.format("Ошибка получения токена: %d/%s", result.getResultCode(), result.getMessage()));
		}

		// The payload is expected to be the token string itself.
		String dt = (String) result.getData();
		log.trace("DeltaTokenService check token: {}", stripToken(dt));

		JSONObject json = DeltaTokenUtil.getDeltaToken(dt);
		if (json == null) {
			log.error("DeltaTokenService check token: invalid '{}'", stripToken(dt));
			throw new DeltaTokenException("Ошибка получения токена: некорректный токен");
		}

		// A token that parses but has no readable expiry date is rejected too, because renewal
		// scheduling depends on that date.
		LocalDateTime vdt = DeltaTokenUtil.getValidityDate(json);
		if (vdt == null) {
			log.error("DeltaTokenService check token: validity not obtained");
			throw new DeltaTokenException("Ошибка получения токена: не задано или не корректное значение периода действия");
		}

		return new DeltaToken(dt, vdt);
	}

	/**
	 * Укорачивание значения токена для вывода в журнал
	 */
	private String stripToken(String token) {

		// Keeps log lines short for long tokens, while null is passed through for logging as-is.
		if (token == null) {
			return null;
		} else if (token.length() > 24) {
			// Only the first 24 characters are kept, followed by "...". Tokens of 24 characters
			// or fewer are logged whole.
			return token.substring(0, 24) + "...";
		} else {
			return token;
		}
		
	}


	@Override
	public void setRefAbort(Consumer<String> refAbort) {
		// The consumer receives the error message when a scheduled renewal fails.
		this.refAbort = refAbort;
	}
	
	/**
	 * Контейнер обновляемого токена
	 */
	static class DeltaToken
	{
		/**
		 * The raw token string as returned by the shell, stored as-is by updateToken.
		 */
		String token;
		/**
		 * Expiry with no zone. updateToken interprets it in the system default zone.
		 */
		LocalDateTime validity;
		
		public String getValidityAsString() {
			// Formatted without a zone or offset, because the value is a LocalDateTime.
			return this.validity.format(DateTimeFormatter.ISO_DATE_TIME);
		}

		public DeltaToken(String token, LocalDateTime validity) {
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
