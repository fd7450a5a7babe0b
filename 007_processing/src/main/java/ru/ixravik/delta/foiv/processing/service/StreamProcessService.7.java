package ru.ixravik.delta.foiv.processing.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrder;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrderRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.processing.dto.ReceiveReq;
import ru.ixravik.delta.foiv.processing.enums.IntervalTypes;
import ru.ixravik.delta.foiv.processing.exception.CreateOrderException;
import ru.ixravik.delta.foiv.processing.exception.OrderStatusException;
import ru.ixravik.delta.foiv.processing.exception.ProcessResultException;
import ru.ixravik.delta.foiv.processing.exception.ReceiveErrorException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.model.AsyncOrder;
import ru.ixravik.delta.foiv.processing.model.TpkgInApiDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.KeyType;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;

/**
 * Talks to the shell REST API to receive, download and inspect TA files. deltaTokenUse is always
 * true here, so every call goes through a new RestTemplate with a delta-token entity.
 */
@Service
public class StreamProcessService {
	private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);

	@Autowired
	private ConfigService configService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private ProcessingAsyncOrderRepository processingAsyncOrderRepository;

	@Autowired
	private UtilityProcessService utilityProcessService;

	@Autowired
	private MultiProfileParService profileParService;

	@Autowired
	DeltaTokenService deltaTokenService;

	/**
	 * Признак использования delta-токена при обращении к REST-сервисам
	 */
	private boolean deltaTokenUse = true;

	/**
	 * Маршрут для ЛК в shell
	 * (суффикс In - признак получения пакетов ТА)
	 */
	@Value("${delta.batch.lk.route.in:Zadacha_262}")
	private String batchLkRouteIn;

	/**
	 * Признак использования асинхронного режима приема файлов ТА
	 */
	@Value("${foiv.async.receiving.use:true}")
	private boolean asyncReceivingUse;

	/**
	 * Интервал ожидания выполнения асинхронной заявки (секунды)
	 */
	@Value("${foiv.async.receiving.interval:5}")
	private int asyncReceivingInterval;

	/**
	 * Количество попыток чтения результата выполнения асинхронной заявки
	 */
	@Value("${foiv.async.status.attempt.count:3}")
	private int asyncStatusAttemptCount;

	/**
	 * Признак буферизации результата запроса
	 */
	@Value("${foiv.request.result.buffering.use:false}")
	private boolean requestResultBufferingUse;

	/**
	 * Интервал приема сообщений, если запрос на длительный интервал уже выполнялся сегодня
	 */
	@Value("${foiv.message.receiving.interval:72}")
	private int messageReceivingInterval; //часы

	/**
	 * Static, so these dates are shared by every instance in the JVM. Entries are only ever added.
	 */
	private static ConcurrentMap<String, Date> receiveRequestDateMap;
	private static ConcurrentMap<String, Date> longIntervalRequestDateMap;

	/**
	 * Выполнение запроса к REST-сервису для приема файлов ТА
	 * @param itvIn - ИТВ филиала
	 * @param strId - идентификатор филиала
	 * @param types - виды тела пакета данных в пакете ТА
	 * @param receiveReq - параметры запроса на прием файлов
	 * @param lkEpvvConnectionParamsName - имя параметров подключения ЛК
	 * @param keyType - тип ключа подписи в пакетах ТА
	 * @param isRunning - признак продолжения работы
	 * @return список идентификаторов принятых файлов
	 * @throws Exception
	 */
	private List<Integer> receiveTA0(FoivItv itvIn, String strId, List<String> types, final ReceiveReq receiveReq, String lkEpvvConnectionParamsName, KeyType keyType, final Supplier<Boolean> isRunning) throws Exception {
		// Built from the raw REGNOM/DEPNOM and the keyType argument. It is saved with each async
		// order so the order can be tied back to this branch and key.
		String orderGroupKey = String.join(
				"_",
				itvIn.getId(),
				receiveReq.getREGNOM(),
				receiveReq.getDEPNOM(),
				keyType.name());

		log.trace("receiveTA: itvIn '{}' strId '{}' types '{}' receiveReq '{}'", itvIn, strId, types, receiveReq);
		// Padded forms are used only inside file prefixes, e.g. "12" becomes "0012". leftPad does
		// not shorten values longer than 4.
		String REGNOM = StringUtils.leftPad(receiveReq.getREGNOM(), 4, '0');
		String DEPNOM = StringUtils.leftPad(receiveReq.getDEPNOM(), 4, '0');
		//Асинхронное получение по настройке только для ЛК, в режиме буферизации - всегда
		boolean asyncUse = receiveReq.getKIND().equals(CommKind.CAB) ?
				asyncReceivingUse : false;

		// Buffering forces the async order route whatever the communication kind is.
		if (requestResultBufferingUse) {
			asyncUse = true;
		}

		Map<String, String> params = new HashMap<>();

		//В режиме ЛК или буферизации начало периода зависит от даты последнего запроса на длительный интервал
		if (receiveReq.getKIND().equals(CommKind.CAB) || requestResultBufferingUse) {
			// Unlike orderGroupKey, this uses the ITV's receipt-sign key for SYSTU rather than the
			// keyType argument.
			String groupKey = String.join(
					"_",
					receiveReq.getREGNOM(),
					receiveReq.getDEPNOM(),
					itvIn.getKvitSignKey(receiveReq.getSYSTU()).name());
			String lastLongIntervalRequestDate = null;
			for (String key: longIntervalRequestDateMap.keySet()) {
				if (key.endsWith(groupKey)) {
					lastLongIntervalRequestDate = DateUtil.fromDate(longIntervalRequestDateMap.get(key));
					break;
				}
			}
			// Dates are compared through DateUtil.fromDate, so the first request on each new day
			// falls to the week-long branch. The narrow interval is capped at 720 hours (30 days);
			// with the default of 72, dateCreateFrom is now minus 3 days.
			if (lastLongIntervalRequestDate != null && lastLongIntervalRequestDate.equals(DateUtil.fromDate(new Date()))) {
				//Запрос на длительный интервал сегодня уже был, сужаем период до заданного интервала
				params.put("dateCreateFrom", LocalDateTime.now().minusHours(Math.min(messageReceivingInterval, 720)).format(DateTimeFormatter.ISO_DATE_TIME));
			} else {
				//Первый за день запрос выполняется на неделю
				longIntervalRequestDateMap.put(groupKey, new Date());
				params.put("dateCreateFrom", LocalDateTime.now().minusHours(IntervalTypes.WEEK.getInterval().intValue()).format(DateTimeFormatter.ISO_DATE_TIME));
			}
		} else {
			params.put("dateCreateFrom", LocalDateTime.now().minusMonths(1).format(DateTimeFormatter.ISO_DATE_TIME));
		}
		params.put("dateCreateTo", LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
		params.put("taskId", "3");
		params.put("typeId", "4");

		// The receive method code is 1 for DIR, 3 for CAB and 2 for any other kind.
		params.put("receiveMethodId", receiveReq.getKIND().equals(CommKind.DIR) ? "1" : receiveReq.getKIND().equals(CommKind.CAB) ? "3" : "2");
		params.put("route", receiveReq.getKIND().equals(CommKind.CAB) ? this.batchLkRouteIn : receiveReq.getDIR_IN());
		params.put("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName);

		List<String> prefixes = new ArrayList<>();
		//Для одного вида тела - префикс по ИТВ филиала
		if (types.size() == 1) {
			StringBuilder prefix = new StringBuilder();
			// With itv id "xy", type "K", REGNOM "0012" and DEPNOM "0003", the prefix is
			// "FOIVXY_2K_00120003".
			prefix
					.append("FOIV")
					.append(itvIn.getId().toUpperCase())
					.append("_")
					.append("2" + types.get(0))
					.append("_")
					.append(REGNOM).append(DEPNOM);
			prefixes.add(prefix.toString());
		} else {
			//Для нескольких видов - префиксы по всем обрабатываемым ИТВ филиала с подходящим типом ключа
			Set<String> processableItvIds = getProcessableItvIds(strId);
			log.trace("receiveTA: processableItvIds '{}'", processableItvIds);
			for (FoivItv itv : FoivItv.usedValues()) {
				for (String type : types) {
					// Leaves the types loop, not just this type. For any ITV other than ITV_XZ,
					// types listed after "O" are skipped, so the order of types matters.
					if (type.equals("O") && itv != FoivItv.ITV_XZ) {
						break;
					}
					CommKind commKind = profileParService.getItvKindPar(strId, itv, ItvPar.KIND);
					// An ITV qualifies only if it has a KIND set, is CAB (or buffering is on),
					// signs receipts with the requested key type, is not ITV_SA, and is
					// processable for the branch.
					if (commKind != null && (commKind.equals(CommKind.CAB) || requestResultBufferingUse) &&
							itv.getKvitSignKey(receiveReq.getSYSTU()) == keyType &&
							itv != FoivItv.ITV_SA && processableItvIds.contains(itv.getId())) {
						StringBuilder prefix = new StringBuilder();
						prefix
								.append("FOIV")
								.append(itv.getId().toUpperCase())
								.append("_")
								.append("2" + type)
								.append("_")
								.append(REGNOM).append(DEPNOM);
						prefixes.add(prefix.toString());
					}
				}
			}
		}

		// With no prefixes, no request is sent at all.
		if (prefixes.isEmpty()) {
			log.warn(String.format("Для филиала %s не определены обрабатываемые виды ИТВ для получения файлов ТА", strId));
			return new ArrayList<>();
		} else {
			// One prefix goes in "prefix"; several are sent comma-joined in "prefixes".
			if (prefixes.size() == 1) {
				params.put("prefix", prefixes.get(0));
			} else {
				params.put("prefixes", String.join(",", prefixes));
			}
		}

		//Основной ключ выбирается по типу ключа, дополнительный - другой из пары
		params.put("keyName", keyType == KeyType.KEYTU ? receiveReq.getSIGNTU() : receiveReq.getSIGNFOIV());
		params.put("additionalKeyName", keyType == KeyType.KEYTU ? receiveReq.getSIGNFOIV() : receiveReq.getSIGNTU());

		log.info("receiveTA: params '{}'", params);

		// The async mode posts to the /orders variant and gets back an order. The sync mode issues
		// a GET on the same path.
		String url = configService.makeShellUri(
				(asyncUse ? "/orders" : "") + "/tpkgin-api/receive").toString();

		UriBuilder uriBuilder = UriComponentsBuilder.fromUriString(url);
		params.forEach((name, value) -> uriBuilder.queryParam(name, value));
		URI uri = uriBuilder.build();
		Result result;

		if (asyncUse) {
			try {
				HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
				RestTemplate restTemplate = deltaTokenUse ?
								new RestTemplate() :
								securityService.getRestTemplate();
				result =
						restTemplate
								.exchange(uri, HttpMethod.POST, request, Result.class)
								.getBody();
				// Recorded only after the order was created without a 5xx error, keyed by raw
				// REGNOM_DEPNOM.
				receiveRequestDateMap.put(
						String.join("_", receiveReq.getREGNOM(), receiveReq.getDEPNOM()),
						new Date());
				log.trace("receiveTA: receiveRequestDateMap '{}'", receiveRequestDateMap);
			} catch (HttpServerErrorException e) {
				log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
				// HttpServerErrorException covers only 5xx responses. 503 is kept distinct so
				// callers can tell an unavailable service from a failed order.
				if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
					throw new ServiceUnavailableException(e.getResponseBodyAsString());
				} else {
					throw new CreateOrderException(e.getResponseBodyAsString());
				}
			}
			log.info("receiveTA: result '{}'", result);

			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JavaTimeModule());

			if (result.getData() != null && result.getResultCode() == 0) {
				// Data is converted to a Map, written out with Gson, then read back by Jackson
				// into AsyncOrder.
				Map<String, Object> m = mapper.convertValue(result.getData(), Map.class);
				String resultAsJson = new Gson().toJson(m);
				AsyncOrder asyncOrder = mapper.readValue(resultAsJson, AsyncOrder.class);
				Long orderId = asyncOrder.getId();

				// Saved before polling starts. The row is removed only when the order leaves the
				// pending states, so it outlives a timeout or a stop.
				processingAsyncOrderRepository.save(
						new ProcessingAsyncOrder(orderId, orderGroupKey, new Date())
				);
				log.trace("receiveTA: orderId '{}' saved in DB", orderId);

				// Each attempt sleeps first, then checks. With the defaults (3 attempts, 5 s) the
				// wait is at most about 15 s, and the warning reports interval × (i − 1), i.e. 15
				// s.
				int i = 0;
				while (true) {
					i++;
					// A stop request is honoured before the next sleep and yields an empty list,
					// not an error.
					if (i > asyncStatusAttemptCount || !isRunning.get()) {
						log.warn(String.format("Не удалось получить результат исполнения асинхронной заявки с ИД %s за время ожидания %s",
								orderId,
								utilityProcessService.getTime(asyncReceivingInterval * (i - 1))
						));
						return new ArrayList<>();
					}
					Thread.sleep(asyncReceivingInterval * 1000L);
					try {
						m = checkOrderStatus(orderId);
						Map<String, Object> orderState = mapper.convertValue(m.get("orderState"), Map.class);

						Integer stateId = (Integer) orderState.get("id");
						log.trace("receiveTA: stateId '{}'", stateId);

						//Заявка еще не выполнена
						if (stateId == 0 || stateId == 1) {
							continue;
						}
						processingAsyncOrderRepository.deleteByOrderId(orderId);
						Object resultAttr = m.get("result");
						if (resultAttr != null) {
							String resultJson = resultAttr.toString();
							log.trace("receiveTA: resultJson '{}'", resultJson);
							result = mapper.readValue(resultJson, Result.class);
							log.trace("receiveTA: result '{}'", result);
						} else {
							// Substituted so the common check after both branches still runs.
							result = new Result(0, "Пустой результат исполнения асинхронной заявки");
						}
						break;
					} catch (Exception e) {
						throw new OrderStatusException(e.getMessage());
					}
				}
			} else {
				log.error(result.getMessage());
				return new ArrayList<>();
			}
		} else {
			try {
				if (deltaTokenUse) {
					HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
					result =
							new RestTemplate()
									.exchange(uri, HttpMethod.GET, request, Result.class)
									.getBody();
				} else {
					result = securityService.getRestTemplate().getForObject(uri, Result.class);
				}
			} catch (HttpServerErrorException e) {
				log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
				if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
					throw new ServiceUnavailableException(e.getResponseBodyAsString());
				} else {
					throw new ReceiveErrorException(e.getResponseBodyAsString());
				}
			}
			log.trace("receiveTA: result '{}'", result);
		}

		// Both the sync and async paths end here; a non-zero code or missing data gives an empty
		// list.
		if (result.getData() == null || result.getResultCode() != 0) {
			log.error(result.getMessage());
			return new ArrayList<>();
		} else {
			return (List) result.getData();
		}
	}

	/**
	 * Проверка статуса выполнения заявки
	 * @param id - идентификатор заявки
	 * @return информация по заявке
	 * @throws OrderStatusException
	 */
	public Map<String, Object> checkOrderStatus(Long id) throws OrderStatusException {
		URI uri = configService.makeShellUri("/orders/{id}", null, Map.of("id", id.toString()));
		Result result;

		try {
			HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
			if (deltaTokenUse) {
				result =
						new RestTemplate()
								.exchange(uri, HttpMethod.GET, request, Result.class)
								.getBody();
			} else {
				result = securityService.getRestTemplate().exchange(uri, HttpMethod.GET, request, Result.class).getBody();
			}
		} catch (HttpServerErrorException e) {
			log.error(e.getResponseBodyAsString());
			throw new OrderStatusException("Ошибка при получении информации о статусе заявки");
		}

		log.info("checkOrderStatus: result '{}'", result);
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(new JavaTimeModule());
		// Jackson's convertValue returns null for null data, so callers may get null.
		return (Map<String, Object>) mapper.convertValue(result.getData(), Map.class);
	}

	/**
	 * Скачивание файла ТА
	 * @param id - идентификатор файла ТА
	 * @return запрашиваемый ответ
	 */
	public ResponseEntity<Resource> downloadTA(Integer id) {
		// Measures the whole download request, including token retrieval.
		final Instant start = Instant.now();

		URI uri = configService.makeShellUri("/tpkgin-api/download", Map.of("ids", id.toString()));
		ResponseEntity<Resource> resource;

		if (deltaTokenUse) {
			HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
			resource =
					new RestTemplate()
							.exchange(uri, HttpMethod.GET, request, Resource.class);
		} else {
			resource = securityService.getRestTemplate().getForEntity(uri, Resource.class);
		}

		log.trace("downloadTA: filename '{}'", resource.getHeaders().getContentDisposition().getFilename());

		Duration duration = utilityProcessService.checkNegative(
				Duration.between(start,Instant.now())
		);
		// String.format fills the filename first; slf4j then fills {} with the duration.
		log.info(String.format("Время выгрузки файла %s: {}", resource.getHeaders().getContentDisposition().getFilename()), DurationFormatUtils.formatDuration(
				duration.toMillis(), "HH:mm:ss.SSS", true
		));

		// Returns null rather than throwing when the body is missing or the status is not 200.
		if (resource.getBody() == null || resource.getStatusCode() != HttpStatus.OK) {
			log.error("Ошибка при загрузке файла ТА");
			return null;
		} else {
			return resource;
		}
	}

	/**
	 * Получение информации по файлу ТА запросом GET /tpkgin-api?ids={id}
	 * @param id - идентификатор файла TA
	 * @return результат обработки файла ТА
	 * @throws Exception
	 */
	public List<TpkgInApiDto> getProcessResult(Integer id) throws Exception {
		URI uri = configService.makeShellUri("/tpkgin-api", Map.of("ids", id.toString()));

		Result result;
		try {
			if (deltaTokenUse) {
				HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
				result =
						new RestTemplate()
								.exchange(uri, HttpMethod.GET, request, Result.class)
								.getBody();
			} else {
				result = securityService.getRestTemplate().getForObject(uri, Result.class);
			}
		} catch (HttpServerErrorException e) {
			log.error(e.getResponseBodyAsString());
			throw new ProcessResultException("Ошибка при получении результата обработки ТА");
		}
		log.info("getProcessResult: result '{}'", result);
		// Unlike receiveTA0, a bad result code or missing data is raised as an exception instead
		// of yielding an empty list.
		if (result.getData() == null || result.getResultCode() != 0) {
			throw new ProcessResultException(String.format("Ошибка при получении результата обработки ТА. %s", result.getMessage()));
		}
		return (List<TpkgInApiDto>) result.getData();
	}
}
