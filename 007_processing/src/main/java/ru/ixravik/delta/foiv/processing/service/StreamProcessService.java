package ru.ixravik.delta.foiv.processing.service;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.repo.FilesInRepository;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrderRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOutRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.service.BanksActiveItvDtosProvider;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

@Service
public class StreamProcessService {

	private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);

	@Autowired
	private ConfigService configService;

	@Autowired
	private LoggerService loggerService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private ProcessingJournalRepository processingJournalRepository;

	@Autowired
	private FilesInRepository filesInRepository;

	@Autowired
	private FilesOutRepository filesOutRepository;

	@Autowired
	private ProcessingTpkgInRepository processingTpkgInRepository;

	@Autowired
	private ProcessingTpkgOutRepository processingTpkgOutRepository;

	@Autowired
	private ProcessingAsyncOrderRepository processingAsyncOrderRepository;

	@Autowired
	private SevenZipArchiveService sevenZipArchiveService;

	@Autowired
	private XmlProcessService xmlProcessService;

	@Autowired
	private UtilityProcessService utilityProcessService;

	@Autowired
	private MultiProfileParService profileParService;

	/**
	 * A lazy proxy is injected here, and the real bean is looked up on its first call. This bean
	 * can therefore be created before that one exists.
	 */
	@Lazy
	@Autowired
	private BanksActiveItvDtosProvider banksActiveItvDtosProvider;

	@Autowired
	private ProcessService processService;

	@Autowired
	private UserAccessService userAccessService;

	@Autowired
	DeltaTokenService deltaTokenService;

	/**
	 * This is also a lazy proxy, resolved on first use rather than at construction.
	 */
	@Lazy
	@Autowired
	private TransferProcessService transferProcessService;

	private boolean deltaTokenUse = true;

	// Использовать ли подпись внутри пакета для содержимого пакета.
	@Value("${delta.foiv.sign.inpackage.content.use:true}")
	private boolean signInPackageContentUse;

	// Использовать ли подпись внутри пакета.
	@Value("${delta.foiv.sign.inpackage.use:true}")
	private boolean signInPackageUse;

	// Признак использования пакетной отправки.
	@Value("${delta.batch.sending.use:false}")
	private boolean batchSendingUse;

	// Интервал пакетной отправки.
	@Value("${delta.batch.sending.interval:5}")
	private int batchSendingInterval;

	// Предельный размер пакетной отправки.
	@Value("${delta.batch.sending.size.limit:300}")
	private int batchSendingSizeLimit;

	// Исходящий маршрут пакетной передачи в ЛК.
	@Value("${delta.batch.lk.route.out:Zadacha_261}")
	private String batchLkRouteOut;

	// Входящий маршрут пакетной передачи из ЛК.
	@Value("${delta.batch.lk.route.in:Zadacha_262}")
	private String batchLkRouteIn;

	// Определяет, выполнять ли контроль размера файла.
	@Value("${foiv.file.size.control:true}")
	private boolean fileSizeControl;

	// Определяет, выполнять ли контроль количества ЭС.
	@Value("${foiv.message.count.control:true}")
	private boolean messageCountControl;

	// Определяет, выполнять ли проверку целостности архива.
	@Value("${foiv.archive.integrity.check:false}")
	private boolean archiveIntegrityCheck;

	// Интервал повторной отправки ТПКГ.
	@Value("${foiv.tpkg.resending.interval:48}")
	private int tpkgResendingInterval;

	// Выполнять ли криптографическую обработку входящих пакетов.
	@Value("${foiv.batch.crypto.processing.in:true}")
	private boolean batchCryptoProcessingIn;

	// Определяет, использовать ли асинхронное получение.
	@Value("${foiv.async.receiving.use:true}")
	private boolean asyncReceivingUse;

	// Интервал асинхронного получения.
	@Value("${foiv.async.receiving.interval:5}")
	private int asyncReceivingInterval;

	// Определяет, использовать ли асинхронную отправку.
	@Value("${foiv.async.sending.use:true}")
	private boolean asyncSendingUse;

	// Интервал асинхронной отправки.
	@Value("${foiv.async.sending.interval:5}")
	private int asyncSendingInterval;

	// Количество попыток проверки статуса асинхронных заявок.
	@Value("${foiv.async.status.attempt.count:3}")
	private int asyncStatusAttemptCount;

	// Определяет, осуществлять ли контроль наименований ЭС.
	@Value("${foiv.ed.name.control:true}")
	private boolean edNameControl;

	// Признак получения статусов квитанций.
	@Value("${foiv.receipt.status.get:true}")
	private boolean receiptStatusGet;

	// Признак буферизации результатов запросов.
	@Value("${foiv.request.result.buffering.use:false}")
	private boolean requestResultBufferingUse;

	// Продолжительность периода получения сообщений.
	@Value("${foiv.message.receiving.interval:72}")
	private int messageReceivingInterval;

	// Определяет, проверять ли получение неисполненных запросов.
	@Value("${foiv.unexecuted.request.receiving.check:false}")
	private boolean unexecutedRequestReceivingCheck;

	// Время жизни асинхронной заявки в часах.
	@Value("${foiv.async.order.ttl.hours:24}")
	private int asyncOrderTtlHours;

	// параметры для сообщений по topic
	private static final Map<NoticeTopic, String> topicInfo = new EnumMap<>(NoticeTopic.class);

	static {
		// The map is filled once, at class load, and is only read after that. Only these three
		// topics have text, so a lookup for any other topic returns null.
		topicInfo.put(NoticeTopic.MONITOR_REFRESH, "Обновление монитора обработки");
		topicInfo.put(NoticeTopic.INBOX_REFRESH, "Обновление вкладки \"Входящие\"");
		topicInfo.put(NoticeTopic.OUTBOX_REFRESH, "Обновление вкладки \"Исходящие\"");
	}

	// максимальный допустимый размер файла
	private static final long FILE_SIZE_LIMIT = 101 * 1024 * 1024;

	// максимальный допустимый размер передаваемого файла
	private static final long TRANSFER_SIZE_LIMIT = 50 * 1024 * 1024;

	// мегабайт
	private static final long MB = 1024 * 1024;

	/**
	 * The value is computed in int before it widens to long. 101 * 1024 * 1024 = 105,906,176,
	 * which fits. Any limit of 2048 MB or more would overflow before widening.
	 */
	private static final int MAX_CHAR = 500;

	// длина наименования
	private static final int MAX_NAME_LEN = 250;

	// Предельный размер файла PDF или TIF
	private static final long PDF_TIF_SIZE_LIMIT = 1024 * 1024 * 5;

	//Предельный размер файла АФ
	private static final long AF_SIZE_LIMIT = 1024 * 1024 * 5;

	// предельное количество ЭС в АФ
	private static final int MESSAGE_COUNT_LIMIT = 1000;

	// минимальное количество повторных попыток
	private static final int MIN_RETRY_COUNT = 3;

	// варианты имен заголовочного файла в разных кодировках
	private static List<String> titleNameList = new ArrayList<>();

	// Даты запросов на получение
	private static ConcurrentMap<String, Date> receiveRequestDateMap = new ConcurrentHashMap<>();

	/**
	 * There is one lock per key, created on demand. The map belongs to this bean instance, unlike
	 * the static maps above.
	 */
	private final ConcurrentMap<String, ReentrantLock> receiveTALocksByStrIdKeyType = new ConcurrentHashMap<>();

	// кодировки
	private static final List<Charset> CHARSET_LIST = Arrays.asList( Charset.forName("cp866"),
			Charset.forName("Windows-1251"), StandardCharsets.UTF_8);

	// Наименования заголовочных файлов
	private static final List<String> TITLE_NAME_LIST = Arrays.asList(
			"Заголовок.xml", "заголовок.xml");

	// набор ИТВ
	private static final List<FoivItv> FOIV_ITV_LIST = Arrays.asList(FoivItv.ITV_P2, FoivItv.ITV_YZ, FoivItv.ITV_SZ,
			FoivItv.ITV_TQ, FoivItv.ITV_2Z, FoivItv.ITV_TZ, FoivItv.ITV_GZ, FoivItv.ITV_FZ, FoivItv.ITV_PZ);

	// Перечень статусов отправленного пакета
	private static final List<Integer> PACKAGE_SENT_STATUSES = Arrays.asList(2, 3, 4, 7, 8, 9, 10, 11, 12, 14, 15);

	// наименование типов ТА
	private static final List<String> TA_TYPE_LIST = Arrays.asList("A", "K", "O");

	// Связи ИТВ, для которых запрошен сброс таймаута
	private static List<String> resetTimeoutItvBranchList = new CopyOnWriteArrayList<>();

	// Даты запросов с длительным интервалом
	private static ConcurrentMap<String, Date> longIntervalRequestDateMap = new ConcurrentHashMap<>();

	// сообщения об ошибках
	private static final String FILE_DELETE_ERROR_MESSAGE = "Не удалось удалить файл: ";
	private static final String TA_TRANSFER_AND_SEND_ERROR_MESSAGE = "Ошибка при передаче и отправке ТА. %s";
	private static final String FILE_NAME_ERROR_MESSAGE = "Некорректная структура наименования АФ";
	private static final String FILE_PROCESS_ERROR_MESSAGE = "Ошибка обработки ЭС. ";
	private static final String INVALID_FILE_ID_ERROR_MESSAGE = "Некорректный идентификатор файла %s";
	private static final String ERROR_CODE_MESSAGE = "Код ошибки %s";
	private static final String ERROR_CODE_MESSAGE2 = "Код ошибки: %s. %s";
	private static final String SYSTEM_ERROR_INDICATION_MESSAGE = "Установка признака-текста системной ошибки";
	private static final String GETTING_PARAMETERS_ERROR_MESSAGE = "Ошибка при получении значений параметров из профиля. %s";
	/**
	 * This template uses the SLF4J "{}" placeholder and goes straight to the logger. The other
	 * templates use "%s" and need String.format.
	 */
	private static final String SYSTEM_ERROR_INDICATION_TPKG_ID_MESSAGE = "Установка признака-текста системной ошибки для ИД упаковки {}";
	private static final String FILE_SIZE_ERROR_MESSAGE = "Превышен предельный размер файла в %s Мб";
	private static final String TA_SEND_ERROR_MESSAGE = "Ошибка при попытке отправки файла ТА";
	private static final String DIR_CREATE_ERROR_MESSAGE = "Не удалось создать каталог %s";
	private static final String ARCHIVE_UNPACK_ERROR_MESSAGE = "Ошибка распаковки АФ. ";
	private static final String ERROR_MESSAGE = "%s. %s";
	private static final String ARJ_UTIL_ERROR_MESSAGE = "result.exitCode %s result.runError %s result.conOutput %s";
	private static final String MESSAGE_COUNT_ERROR_MESSAGE = "Превышено максимальное количество ЭС в АФ %s штук";

	private static final String ARHNALKO_PREFIX = "ARHNALKO";
	private static final String REQFM_PREFIX = "REQFM";
	private static final String DIFM_PREFIX = "DIFM";
	private static final String TRANSFER_PREFIX = "TRANSFER";
	private static final String ARHUKDT_PREFIX = "ARHUKDT";
	private static final String UKVBK_PREFIX = "UKVBK";
	private static final String ZAYAVKA_PREFIX = "ZAYAVKA";
	private static final String LK_CONNECTION_NAME = "lkEpvvConnectionParamsName";
	private static final String SKZI_NAME = "signatura";
	private static final String ITV_NAME = "Поток %s";

	private static final String KEY_NAME_PAR = "keyName";
	private static final String INNER_FILES_PAR = "innerFiles";
	private static final String TPKG_OUT_API_DTO_PAR = "tpkgOutApiDto";
	private static final String CHECK_CODE = "checkCode";
	private static final String TIME_FORMAT = "HH:mm:ss.SSS";

	private static final String RESULT_ATTR = "result";

	private static final String REG_NOM_GU = "0000";

	// минимально допустимое значение интервала пакетной отправки
	private static final int BATCH_SENDING_MIN_INTERVAL = 3;

	/**
	 * This runs once after injection. The static title list it fills stays empty if the service is
	 * in abort mode.
	 */
	@PostConstruct
	void init() {
		if (configService.isAbort()) {
			return;
		}
		// формируем возможные варианты наименований заголовочных файлов при
		// перекодировке между всеми парами кодировок
		for (String titleName : TITLE_NAME_LIST) {
			for (Charset charset : CHARSET_LIST) {
				for (Charset charset2 : CHARSET_LIST) {
					// Each name is encoded in one charset and decoded in another. That gives 2
					// names × 3 × 3 = 18 strings. A header name that was re-encoded on the way in
					// still matches one of them.
					titleNameList.add(new String(titleName.getBytes(charset), charset2));
				}
			}
		}
		// удаляем возможные продублированные наименования
		Set<String> set = new HashSet<String>(titleNameList);
		// Equal-charset pairs give back the original name, so duplicates are certain. The list's
		// order is lost after passing through the HashSet.
		titleNameList.clear();
		titleNameList.addAll(set);

		// The flag starts as true and can only be cleared here. It stays true only when LDAP mode
		// is on.
		deltaTokenUse &= configService.isModeLdap();
	}

	/**
	 * The first run comes one minute after startup. After that, the default delay is one hour,
	 * counted from the end of the previous run, so runs never overlap.
	 */
	@Scheduled(initialDelay = 60000, fixedDelayString = "${foiv.async.order.cleanup.interval.millis:3600000}")
	void cleanupProcessingAsyncOrders() {
		if (configService.isAbort()) {
			return;
		}
		try {
			// The cutoff is now minus the TTL. With the default of 24, orders older than one day
			// are deleted. A TTL of 0 deletes everything older than the current moment.
			Date cutoffDate = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(asyncOrderTtlHours));
			processingAsyncOrderRepository.deleteOlderThan(cutoffDate);
		} catch (Exception e) {
			// Only the message is logged and the exception is not rethrown, so the scheduler keeps
			// calling this method.
			log.error(e.getMessage());
		}
	}

	/**
	 * Регистрирует связь ИТВ для сброса таймаута.
	 * 
	 * @param itvIn - ИТВ-источник;
	 * @param strId - идентификатор связи.
	 */
	public static void resetTimeout(FoivItv itvIn, String strId) {
		// The key is the ITV id and the link id joined by "_", for example "<itvId>_<strId>". A
		// null strId becomes the text "null". A null itvIn fails here. The same key may be added
		// more than once. Every add copies the whole backing array.
		resetTimeoutItvBranchList.add(String.join("_", itvIn.getId(), strId));
		// The whole list is logged on every call, so the log line grows with each registration.
		log.info("resetTimeout: resetTimeoutItvBranchList '{}'", resetTimeoutItvBranchList);
	}

}
