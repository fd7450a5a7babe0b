/*
 * Runs the outgoing and incoming processing of one stream (ITV) for one branch, and wraps the
 * shell REST calls that create, send, receive and crypto-process transport packages (TA). The task
 * built by newRunnable walks the branches and calls answerHandler for DIR_OUT or requestHandler
 * for DIR_IN. answerHandler first settles earlier batch packages, then checks, signs or encrypts
 * and hands each data file in the base directory to the shell. requestHandler first collects
 * finished async orders, then requests, downloads, unpacks, checks and decrypts packages and files
 * their contents. Both keep the processing journal, the FilesIn and FilesOut rows and the monitor
 * in step with each file's status, while static maps and lists hold request dates, reset-timeout
 * keys and title-name spellings shared by all calls.
 */
package ru.ixravik.delta.foiv.processing.service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;
import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.dto.User;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.repo.FilesIn;
import ru.ixravik.delta.foiv.common.repo.FilesInRepository;
import ru.ixravik.delta.foiv.common.repo.FilesOut;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrder;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrderRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgIn;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOut;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOutRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.common.task.ProcessingTaskBase;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.OsUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.dto.CheckReq;
import ru.ixravik.delta.foiv.processing.dto.PacketStat;
import ru.ixravik.delta.foiv.processing.dto.ReceiveReq;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.EventName;
import ru.ixravik.delta.foiv.processing.enums.FileInTypes;
import ru.ixravik.delta.foiv.processing.enums.FileKvitProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileOutTypes;
import ru.ixravik.delta.foiv.processing.enums.FilePtProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlInProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlOutProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.IntervalTypes;
import ru.ixravik.delta.foiv.processing.enums.ProcessResult;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgInStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgOutStatus;
import ru.ixravik.delta.foiv.processing.exception.AddInnerFileException;
import ru.ixravik.delta.foiv.processing.exception.CheckArchiveException;
import ru.ixravik.delta.foiv.processing.exception.CreateArchiveException;
import ru.ixravik.delta.foiv.processing.exception.CreateOrderException;
import ru.ixravik.delta.foiv.processing.exception.CreateTpkgException;
import ru.ixravik.delta.foiv.processing.exception.CryptErrorException;
import ru.ixravik.delta.foiv.processing.exception.FatalErrorException;
import ru.ixravik.delta.foiv.processing.exception.FormErrorException;
import ru.ixravik.delta.foiv.processing.exception.OrderStatusException;
import ru.ixravik.delta.foiv.processing.exception.PackageInfoException;
import ru.ixravik.delta.foiv.processing.exception.ProcessResultException;
import ru.ixravik.delta.foiv.processing.exception.ProcessStopException;
import ru.ixravik.delta.foiv.processing.exception.ReceiveErrorException;
import ru.ixravik.delta.foiv.processing.exception.SendErrorException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.exception.SignErrorException;
import ru.ixravik.delta.foiv.processing.exception.UnsignErrorException;
import ru.ixravik.delta.foiv.processing.model.ArchiveParams;
import ru.ixravik.delta.foiv.processing.model.AsyncOrder;
import ru.ixravik.delta.foiv.processing.model.ConfirmInfo;
import ru.ixravik.delta.foiv.processing.model.CryptOperEnum;
import ru.ixravik.delta.foiv.processing.model.CryptParams;
import ru.ixravik.delta.foiv.processing.model.CryptoOrder;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.processing.model.ProcessInfo;
import ru.ixravik.delta.foiv.processing.model.TpkgInApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgInFileApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutFileApiDto;
import ru.ixravik.delta.foiv.processing.task.ProcessTask;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.enums.KeyType;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.BanksActiveItvDtosProvider;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

/**
 * Spring service that moves a stream's outgoing data files from its base directory into outgoing
 * packages. It keeps the processing journal, the FilesOut and FilesIn tables and the monitor in
 * step with each file's status.
 *
 * Client for the shell's tpkgout-api endpoints. Each method serializes its DTO to JSON, posts it
 * with a zip file as multipart form data, maps 5xx responses to exceptions, and checks the Result
 * before returning its data.
 *
 * Talks to the shell REST API to receive, download and inspect TA files. deltaTokenUse is always
 * true here, so every call goes through a new RestTemplate with a delta-token entity.
 *
 * Forwards files and queries to shell services and turns their failures into the processing
 * exceptions.
 */
@Service
public class StreamProcessService {

	private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);

	/**
	 * Supplies the temp directory, the shell URIs, the plugin id and version, the OS check and the
	 * abort flag; when isAbort is true, init and the scheduled order deletion return without doing
	 * anything.
	 */
	@Autowired
	private ConfigService configService;

	/**
	 * Writes the action journal: logActionBegin returns an action id, logEvent attaches steps to
	 * that id, and logActionEnd closes it with a final state, so the three calls must share the
	 * same id to land in one action.
	 */
	@Autowired
	private LoggerService loggerService;

	@Autowired
	private SecurityService securityService;

	/**
	 * Per-file status journal keyed by file name and integer branch id; statuses move through NEW,
	 * CONTROLED, MANIPULATED, then SENT or PASSED outgoing or RECEIVED incoming, or ERROR, and the
	 * monitor entries mirror these rows.
	 */
	@Autowired
	private ProcessingJournalRepository processingJournalRepository;

	/**
	 * Rows for messages and receipts found inside incoming archives; an outgoing answer that
	 * refers to one of them updates its status and appends its own name to the row's linked-file
	 * list.
	 */
	@Autowired
	private FilesInRepository filesInRepository;

	/**
	 * Rows for messages inside outgoing archives; they are registered before sending, moved to
	 * SENT or PASSED with their package, and later set to accepted or not accepted when an
	 * incoming receipt names them.
	 */
	@Autowired
	private FilesOutRepository filesOutRepository;

	/**
	 * Local list of incoming package ids with their stream and status; requestHandler reads the
	 * RECEIVED ones, marks each PROCESSED while working on it and sets it back to RECEIVED when
	 * download or saving fails.
	 */
	@Autowired
	private ProcessingTpkgInRepository processingTpkgInRepository;

	/**
	 * Local list of outgoing package ids with stream, branch, creation date, status and file name;
	 * answerHandler reads it to find batch packages that still have to be filled, sent or expired.
	 */
	@Autowired
	private ProcessingTpkgOutRepository processingTpkgOutRepository;

	/**
	 * Pending asynchronous receive orders stored under a group key, so a later run can fetch a
	 * result that the polling loop gave up waiting for; rows older than the TTL are deleted by the
	 * scheduled job.
	 */
	@Autowired
	private ProcessingAsyncOrderRepository processingAsyncOrderRepository;

	/**
	 * Lists, extracts and unpacks archive entries; outgoing data files are inspected with it
	 * before sending, and incoming packages and data files are opened with it.
	 */
	@Autowired
	private SevenZipArchiveService sevenZipArchiveService;

	/**
	 * Parses a receipt or confirmation into a map read through the checkCode and checkMessage
	 * keys, and writes the confirmation documents created for incoming MZ and NS files.
	 */
	@Autowired
	private XmlProcessService xmlProcessService;

	/**
	 * Helper for integer branch ids, data-file listing, file moves, name masks, monitor refreshes,
	 * text truncation and duration formatting; each measured duration here goes through its
	 * checkNegative before being logged or reported.
	 */
	@Autowired
	private UtilityProcessService utilityProcessService;

	/**
	 * Source of every per-branch and per-stream parameter read here; its lookups throw
	 * MultiProfileException or MismatchedItvParType, which the handlers turn into one logged
	 * action error and an early return.
	 */
	@Autowired
	private MultiProfileParService profileParService;

	/**
	 * Lazy proxy, resolved on its first call; it supplies the branch list walked by the scheduled
	 * task and by getProcessableItvIds, and it is asked again on each run.
	 */
	@Lazy
	@Autowired
	private BanksActiveItvDtosProvider banksActiveItvDtosProvider;

	/**
	 * Saves a journal entity together with its incoming package id; requestHandler calls it for
	 * the final RECEIVED or ERROR state of each incoming file.
	 */
	@Autowired
	private ProcessService processService;

	/**
	 * Returns the logins allowed to see a stream's data for a branch; answerHandler puts this list
	 * into the usersAccess field of each outgoing package.
	 */
	@Autowired
	private UserAccessService userAccessService;

	/**
	 * Builds the headers and request entities that carry the delta token; in most calls below
	 * these are sent through a new RestTemplate when deltaTokenUse is true, and through the
	 * security service's template otherwise.
	 */
	@Autowired
	DeltaTokenService deltaTokenService;

	/**
	 * Injected as a lazy proxy, so the bean is resolved on first use, which here is the splitting
	 * of large files.
	 *
	 * This is also a lazy proxy, resolved on first use rather than at construction.
	 */
	@Lazy
	@Autowired
	private TransferProcessService transferProcessService;

	// true: запросы идут через обычный RestTemplate с заголовками дельта-токена
	/**
	 * Признак использования delta-токена при обращении к REST-сервисам
	 *
	 * Признак использования Дельта-токена, по умолчанию включён.
	 */
	private boolean deltaTokenUse = true;

	// Признак криптообработки содержимого входящего пакета
	// Использовать ли подпись внутри пакета для содержимого пакета.
	@Value("${delta.foiv.sign.inpackage.content.use:true}")
	private boolean signInPackageContentUse;

	// Признак криптообработки входящего пакета
	// Использовать ли подпись внутри пакета.
	@Value("${delta.foiv.sign.inpackage.use:true}")
	private boolean signInPackageUse;

	// Признак использования пакетной отправки.
	@Value("${delta.batch.sending.use:false}")
	private boolean batchSendingUse;

	/**
	 * Minutes; floored at 3 in answerHandler.
	 */
	// Интервал пакетной отправки.
	@Value("${delta.batch.sending.interval:5}")
	private int batchSendingInterval;

	/**
	 * Megabytes per batched package.
	 */
	// Предельный размер пакетной отправки.
	@Value("${delta.batch.sending.size.limit:300}")
	private int batchSendingSizeLimit;

	// Исходящий маршрут пакетной передачи в ЛК.
	@Value("${delta.batch.lk.route.out:Zadacha_261}")
	private String batchLkRouteOut;

	/**
	 * Маршрут для ЛК в shell
	 * (суффикс In - признак получения пакетов ТА)
	 */
	// Входящий маршрут пакетной передачи из ЛК.
	@Value("${delta.batch.lk.route.in:Zadacha_262}")
	private String batchLkRouteIn;

	/**
	 * Defaults to true. False disables the 5/10/101 MiB limits below, but not the TRANSFER limit.
	 */
	// Определяет, выполнять ли контроль размера файла.
	@Value("${foiv.file.size.control:true}")
	private boolean fileSizeControl;

	/**
	 * Turns on the inner-file count limits of 2000 and 1000.
	 */
	// Определяет, выполнять ли контроль количества ЭС.
	@Value("${foiv.message.count.control:true}")
	private boolean messageCountControl;

	/**
	 * When on, ARJ must be available, and each signed file is tested with ARJ before it is sent.
	 */
	// Определяет, выполнять ли проверку целостности архива.
	@Value("${foiv.archive.integrity.check:false}")
	private boolean archiveIntegrityCheck;

	/**
	 * Hours after creation during which a pending package may still be sent or filled.
	 */
	// Интервал повторной отправки ТПКГ.
	@Value("${foiv.tpkg.resending.interval:48}")
	private int tpkgResendingInterval;

	// Использовать пакетную схему криптообработки на вход
	// Выполнять ли криптографическую обработку входящих пакетов.
	@Value("${foiv.batch.crypto.processing.in:true}")
	private boolean batchCryptoProcessingIn;

	/**
	 * Признак использования асинхронного режима приема файлов ТА
	 */
	// Определяет, использовать ли асинхронное получение.
	@Value("${foiv.async.receiving.use:true}")
	private boolean asyncReceivingUse;

	/**
	 * Интервал ожидания выполнения асинхронной заявки (секунды)
	 */
	// Интервал асинхронного получения.
	@Value("${foiv.async.receiving.interval:5}")
	private int asyncReceivingInterval;

	// Определяет, использовать ли асинхронную отправку.
	@Value("${foiv.async.sending.use:true}")
	private boolean asyncSendingUse;

	// Интервал асинхронной отправки.
	@Value("${foiv.async.sending.interval:5}")
	private int asyncSendingInterval;

	/**
	 * Количество попыток чтения результата выполнения асинхронной заявки
	 */
	// Количество попыток проверки статуса асинхронных заявок.
	@Value("${foiv.async.status.attempt.count:3}")
	private int asyncStatusAttemptCount;

	/**
	 * Turns on the registration-number check in inner file names.
	 */
	// Определяет, осуществлять ли контроль наименований ЭС.
	@Value("${foiv.ed.name.control:true}")
	private boolean edNameControl;

	// Требуется получение статуса приема/обработки документа по инициативе ТУ
	// Признак получения статусов квитанций.
	@Value("${foiv.receipt.status.get:true}")
	private boolean receiptStatusGet;

	// Использовать механизм буферизации результатов запроса на прием ТА
	/**
	 * Признак буферизации результата запроса
	 */
	// Признак буферизации результатов запросов.
	@Value("${foiv.request.result.buffering.use:false}")
	private boolean requestResultBufferingUse;

	/**
	 * Интервал приема сообщений, если запрос на длительный интервал уже выполнялся сегодня
	 */
	// Продолжительность периода получения сообщений.
	@Value("${foiv.message.receiving.interval:72}")
	private int messageReceivingInterval;

	// Проверять наличие неисполненных запросов для загрузки ТА по заданной группе
	// Определяет, проверять ли получение неисполненных запросов.
	@Value("${foiv.unexecuted.request.receiving.check:false}")
	private boolean unexecutedRequestReceivingCheck;

	// Время жизни асинхронной заявки в часах.
	@Value("${foiv.async.order.ttl.hours:24}")
	private int asyncOrderTtlHours;

	// параметры для сообщений по topic
	private static final Map<NoticeTopic, String> topicInfo = new EnumMap<>(NoticeTopic.class);

	static {
		// Display names for the monitor, inbox and outbox refresh topics, filled once when the
		// class is loaded.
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
	 * Cap on journal texts: error comments and status descriptions are cut to 500 characters with
	 * utilityProcessService.truncate before they are stored.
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

	/**
	 * Inner file names accepted in ITV_TR archives on systems other than Linux.
	 */
	// варианты имен заголовочного файла в разных кодировках
	private static List<String> titleNameList = new ArrayList<>();

	/**
	 * Static, so these dates are shared by every instance in the JVM. Entries are only ever added.
	 */
	// Даты запросов на получение
	private static ConcurrentMap<String, Date> receiveRequestDateMap = new ConcurrentHashMap<>();

	/**
	 * Keyed by strId plus "_" plus the key type name, so a null strId shares a lock with an empty
	 * one. Nothing here removes entries.
	 *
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

	/**
	 * Streams whose archive content is checked when content signing is on, in addition to ITV_MZ,
	 * ITV_NS and ITV_TR.
	 */
	// набор ИТВ
	private static final List<FoivItv> FOIV_ITV_LIST = Arrays.asList(FoivItv.ITV_P2, FoivItv.ITV_YZ, FoivItv.ITV_SZ,
			FoivItv.ITV_TQ, FoivItv.ITV_2Z, FoivItv.ITV_TZ, FoivItv.ITV_GZ, FoivItv.ITV_FZ, FoivItv.ITV_PZ);

	/**
	 * Package state ids that count as already sent.
	 */
	// Перечень статусов отправленного пакета
	private static final List<Integer> PACKAGE_SENT_STATUSES = Arrays.asList(2, 3, 4, 7, 8, 9, 10, 11, 12, 14, 15);

	// наименование типов ТА
	private static final List<String> TA_TYPE_LIST = Arrays.asList("A", "K", "O");

	/**
	 * Keys of the form "<itvId>_<strId>". A present key forces the next CREATED package of that
	 * stream and branch out at once and is removed when used. The list is static, so it is shared
	 * across calls.
	 */
	// Связи ИТВ, для которых запрошен сброс таймаута
	private static List<String> resetTimeoutItvBranchList = new CopyOnWriteArrayList<>();

	// Даты запросов с длительным интервалом
	private static ConcurrentMap<String, Date> longIntervalRequestDateMap = new ConcurrentHashMap<>();

	// сообщения об ошибках
	private static final String FILE_DELETE_ERROR_MESSAGE = "Не удалось удалить файл: ";
	/**
	 * Message templates; each %s is filled through String.format with the detail text, an id, a
	 * code or a limit.
	 */
	private static final String TA_TRANSFER_AND_SEND_ERROR_MESSAGE = "Ошибка при передаче и отправке ТА. %s";
	private static final String FILE_NAME_ERROR_MESSAGE = "Некорректная структура наименования АФ";
	private static final String FILE_PROCESS_ERROR_MESSAGE = "Ошибка обработки ЭС. ";
	private static final String INVALID_FILE_ID_ERROR_MESSAGE = "Некорректный идентификатор файла %s";
	/**
	 * One placeholder for an exit code, while the next template takes two: an HTTP status code and
	 * the response body.
	 */
	private static final String ERROR_CODE_MESSAGE = "Код ошибки %s";
	private static final String ERROR_CODE_MESSAGE2 = "Код ошибки: %s. %s";
	private static final String SYSTEM_ERROR_INDICATION_MESSAGE = "Установка признака-текста системной ошибки";
	private static final String GETTING_PARAMETERS_ERROR_MESSAGE = "Ошибка при получении значений параметров из профиля. %s";
	/**
	 * Carries an SLF4J {} placeholder rather than %s, so it suits the logger's argument
	 * substitution, not String.format.
	 */
	private static final String SYSTEM_ERROR_INDICATION_TPKG_ID_MESSAGE = "Установка признака-текста системной ошибки для ИД упаковки {}";
	/**
	 * Filled with a limit in megabytes, such as 5, 10 or 101, matching the size checks in
	 * checkFileName.
	 */
	private static final String FILE_SIZE_ERROR_MESSAGE = "Превышен предельный размер файла в %s Мб";
	private static final String TA_SEND_ERROR_MESSAGE = "Ошибка при попытке отправки файла ТА";
	private static final String DIR_CREATE_ERROR_MESSAGE = "Не удалось создать каталог %s";
	private static final String ARCHIVE_UNPACK_ERROR_MESSAGE = "Ошибка распаковки АФ. ";
	private static final String ERROR_MESSAGE = "%s. %s";
	/**
	 * Three placeholders: the ARJ exit code, the run error and the console output lines joined
	 * with commas.
	 */
	private static final String ARJ_UTIL_ERROR_MESSAGE = "result.exitCode %s result.runError %s result.conOutput %s";
	private static final String MESSAGE_COUNT_ERROR_MESSAGE = "Превышено максимальное количество ЭС в АФ %s штук";

	/**
	 * Upper-case prefixes of data-file names; most name tests below upper-case the file name
	 * first, so they match regardless of case.
	 */
	private static final String ARHNALKO_PREFIX = "ARHNALKO";
	private static final String REQFM_PREFIX = "REQFM";
	private static final String DIFM_PREFIX = "DIFM";
	private static final String TRANSFER_PREFIX = "TRANSFER";
	private static final String ARHUKDT_PREFIX = "ARHUKDT";
	private static final String UKVBK_PREFIX = "UKVBK";
	private static final String ZAYAVKA_PREFIX = "ZAYAVKA";
	/**
	 * Same text as the multipart part name that passEnvelopeToShell2 and createTpkgOut send with
	 * the connection parameter name.
	 */
	private static final String LK_CONNECTION_NAME = "lkEpvvConnectionParamsName";
	/**
	 * Crypto provider name placed in every CryptParams built here; the crypto endpoints called
	 * below also carry it in their paths.
	 */
	private static final String SKZI_NAME = "signatura";
	/**
	 * Takes the stream id, giving the action text used when no file name is known yet.
	 */
	private static final String ITV_NAME = "Поток %s";

	/**
	 * Names of the multipart parts and map keys sent to or read from the shell: the key name, the
	 * inner files, the package DTO and the receipt check code.
	 */
	private static final String KEY_NAME_PAR = "keyName";
	private static final String INNER_FILES_PAR = "innerFiles";
	private static final String TPKG_OUT_API_DTO_PAR = "tpkgOutApiDto";
	private static final String CHECK_CODE = "checkCode";
	/**
	 * Pattern for DurationFormatUtils, so a 65.2 second step is logged as 00:01:05.200.
	 */
	private static final String TIME_FORMAT = "HH:mm:ss.SSS";

	/**
	 * Key under which a finished async order keeps its serialized Result, and the name of the
	 * response header that carries a crypto error code.
	 */
	private static final String RESULT_ATTR = "result";

	/**
	 * Registration number that inner names in the GU format must carry in their second underscore
	 * part.
	 */
	private static final String REG_NOM_GU = "0000";

	// минимально допустимое значение интервала пакетной отправки
	private static final int BATCH_SENDING_MIN_INTERVAL = 3;

	/**
	 * Runs once after injection. It builds every spelling the title file name takes when its bytes
	 * in one of cp866, Windows-1251 or UTF-8 are decoded with another, so ITV_TR entries listed
	 * under a mismatched charset are still recognised; two names times nine charset pairs give 18
	 * strings before duplicates are removed. It then keeps deltaTokenUse true only in LDAP mode.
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
					// Encoding with one charset and decoding with another gives the mis-decoded
					// form; a same-charset pair gives back the original name.
					titleNameList.add(new String(titleName.getBytes(charset), charset2));
				}
			}
		}
		// удаляем возможные продублированные наименования
		Set<String> set = new HashSet<String>(titleNameList);
		// The HashSet drops duplicates, such as the three same-charset pairs per name, and the
		// list is refilled from it, so its order is not kept.
		titleNameList.clear();
		titleNameList.addAll(set);

		// deltaTokenUse starts true and is cleared when LDAP mode is off; it chooses between a
		// fresh RestTemplate with delta-token headers and the security service's template in most
		// shell calls below.
		deltaTokenUse &= configService.isModeLdap();
	}

	/**
	 * First run one minute after start, then each run starts the fixed delay after the previous
	 * one ends; the default delay is one hour.
	 */
	@Scheduled(initialDelay = 60000, fixedDelayString = "${foiv.async.order.cleanup.interval.millis:3600000}")
	void cleanupProcessingAsyncOrders() {
		if (configService.isAbort()) {
			return;
		}
		try {
			// Cutoff is now minus the TTL; with the default 24 hours, a run at noon deletes orders
			// saved before noon the day before.
			Date cutoffDate = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(asyncOrderTtlHours));
			processingAsyncOrderRepository.deleteOlderThan(cutoffDate);
		} catch (Exception e) {
			// Failures are only logged, so the scheduler keeps the job and the next run tries
			// again.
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
		// Key is itvId_strId, the same form answerHandler builds; a null strId joins as the text
		// null. Repeated calls add duplicate keys, and answerHandler removes one occurrence for
		// each forced send.
		resetTimeoutItvBranchList.add(String.join("_", itvIn.getId(), strId));
		log.info("resetTimeout: resetTimeoutItvBranchList '{}'", resetTimeoutItvBranchList);
	}

	/**
	 * Задача планировщика для обработки потока по всем филиалам профиля. Each run passes over the
	 * unblocked branches in which the stream is used and not suspended in the given direction:
	 * DIR_OUT runs answerHandler, DIR_IN runs requestHandler. An interruptible task stops between
	 * branches and files once the processor status (StorageItem.PRC_STATUS) is no longer true.
	 *
	 * @param itv           поток (ИТВ);
	 * @param name          имя задачи;
	 * @param sec           задержка (секунды), хранится в задаче;
	 * @param interruptible признак прерывания по статусу обработчика;
	 * @param itvDir        направление обработки.
	 */
	public ProcessingTaskBase newRunnable(FoivItv itv, String name, int sec, boolean interruptible, ItvDir itvDir) {
		// A non-interruptible task always counts as running; an interruptible one runs only while
		// the stored processor status equals Boolean.TRUE, so a missing status counts as stopped.
		Supplier<Boolean> isRunning = () -> !interruptible
				|| Boolean.TRUE.equals(Storage.getItem(StorageItem.PRC_STATUS));
		// Picks the flag in each stream's settings map that suspends the direction being
		// processed.
		String suspendedKey = itvDir == ItvDir.DIR_OUT ? "suspendedOut" : "suspendedIn";
		return new ProcessTask(itv, name, sec, interruptible) {
			@Override
			public void run() {
				// Base task behaviour runs first, then the branch loop below.
				super.run();
				// The branch list is fetched on every run, so branches that are added, blocked or
				// unblocked take effect on the next run.
				for (BankActiveItvDto bank : banksActiveItvDtosProvider.getBanksActiveItvDtos()) {
					// Checked before each branch, so an interruptible task stopped during one
					// branch ends before starting the next.
					if (!isRunning.get()) {
						break;
					}
					// A branch takes part when it is not blocked and its entry for this stream,
					// matched by the JSON id, has used set to true and the direction's suspended
					// flag not set to true; a missing suspended flag counts as not suspended.
					boolean used = !bank.isBlocked() && bank.getItvList().stream()
							.anyMatch(e -> e.getKey().equals(itv.getJsonId())
									&& Boolean.TRUE.equals(e.getValue().get("used"))
									&& !Boolean.TRUE.equals(e.getValue().get(suspendedKey)));
					if (!used) {
						continue;
					}
					// The consumers handed to the handlers only log: system errors at error level
					// and the statistics at trace level, each with the task name and branch id.
					Consumer<String> setSystemError = err -> log.error("{}: {} {}", name, bank.getStrId(), err);
					Consumer<Long> noStat = v -> log.trace("{}: {} {}", name, bank.getStrId(), v);
					if (itvDir == ItvDir.DIR_OUT) {
						// Outgoing direction: processes the data files of this stream and branch.
						answerHandler(itv, bank.getStrId(), isRunning, setSystemError, noStat,
								(size, time) -> log.trace("{}: {} {} {}", name, bank.getStrId(), size, time),
								stat -> log.trace("{}: {} {}", name, bank.getStrId(), stat), noStat);
					} else {
						// Incoming direction: receives and processes the packages of this stream
						// and branch.
						requestHandler(itv, bank.getStrId(), isRunning, setSystemError, noStat,
								(size, time) -> log.trace("{}: {} {} {}", name, bank.getStrId(), size, time),
								stat -> log.trace("{}: {} {}", name, bank.getStrId(), stat), noStat);
					}
				}
			}
		};
	}


    /**
     * Processes the outgoing data files of one stream for one branch. When sending in batches (CAB
     * exchange or batchSendingUse), it first walks earlier packages and sends, expires or keeps
     * them open. It then lists the data files in the base directory and takes each through name
     * checks, optional inner-file checks and crypto, and either adds it to a batch package or
     * sends it at once. Each file ends in exactly one statistic call, and addNoPacketStat is
     * called once when no file is found. The loop stops after a file once isRunning turns false or
     * a shell outage was met.
     */
    public void answerHandler(FoivItv itvIn, String strId, Supplier<Boolean> isRunning, Consumer<String> setSystemError,
                              Consumer<Long> addPacketErrorStat, BiConsumer<Long, Long> addPacketStat,
                              Consumer<PacketStat> addPacketContentStat, Consumer<Long> addNoPacketStat) {
        log.info("answerHandler started: itvIn '{}' strId '{}'", itvIn, strId);
        String dirBase;
        String routeTaOut;
        List<String> certVbk = new ArrayList<>();
        CommKind commKind;
        try {
            // Without the base directory, outgoing route and exchange kind nothing can run, so a
            // failed lookup logs one action error and returns.
            dirBase = profileParService.getItvAfSubDir(strId, itvIn, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE);
            routeTaOut = profileParService.getItvStringPar(strId, itvIn, ItvPar.ROUTETAOUT);
            commKind = profileParService.getItvKindPar(strId, itvIn, ItvPar.KIND);
        } catch (MultiProfileException | MismatchedItvParType e) {
            log.error(e.getMessage());
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, String.format("Ошибка при получении значений параметров из профиля. %s",
                    e.getMessage()), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return;
        }

        Integer intId;
        try {
            // Integer branch id, used as the key in every journal and package query below.
            intId = utilityProcessService.getIntId(strId);
        } catch (BankIdCheckException e) {
            log.error(e.getMessage());
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, String.format("Ошибка получения целочисленного" +
                            " идентификатора филиала по строковому идентификатору. %s",
                    e.getMessage()), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return;
        }
        // CAB exchange always batches; other exchange kinds batch only when batchSendingUse is on.
        boolean isBatchSending = commKind.equals(CommKind.CAB) || batchSendingUse;
        log.trace("answerHandler: batchSendingUse '{}' batchSendingInterval '{}' batchSendingSizeLimit '{}'", batchSendingUse, batchSendingInterval, batchSendingSizeLimit);

        List<String> userList = new ArrayList<>();
        // A failed lookup leaves the list empty and processing goes on; the package is then built
        // with an empty user access list.
        try {
            userList = userAccessService.getUserList(intId, itvIn.getId());
        } catch (Exception e) {
            log.error(String.format("Ошибка при получении списка логинов" +
                    " пользователей, имеющих доступ к данным. %s", e.getMessage()));
        }
        List<DataFileInfo> fileList = new ArrayList<>();
        List<DataFileInfo> detectedFiles = new ArrayList<>();

        List<FoivItv> itvList = new ArrayList<>();
        // A deleted stream adds nothing to the list, so no directory is listed and the handler
        // ends with the no-packet statistic.
        if (itvIn == null) {
            Collections.addAll(itvList, FoivItv.usedValues());
        } else {
            if (!itvIn.isDeleted())
                itvList.add(itvIn);
        }
        // Identify the open batch package that new files may join, together with its name and the
        // bytes already in it; they carry over from the package loop into the file loop.
        Integer tpkgOutId = null;
        String tpkgFileName = null;
        long totalFileSize = 0;
        // The field itself is raised to at least 3 minutes, so the floor also holds on later runs.
        batchSendingInterval = Math.max(batchSendingInterval, 3);
        // Default start lies one interval in the past, so with no recorded send the interval test
        // passes at once; with 5 minutes this is now minus 300000 ms.
        long startTimestamp = System.currentTimeMillis() - batchSendingInterval * 60000, currentTimestamp;
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // Packages created before now minus tpkgResendingInterval hours are past their send
        // window; with 48, a package created 50 hours ago is expired, one created 10 hours ago is
        // not.
        cal.add(Calendar.HOUR, -tpkgResendingInterval);
        Date modifiedDate = cal.getTime();
        log.trace("answerHandler: today '{}' modifiedDate '{}'", today, modifiedDate);
        if (isBatchSending) {
            // Packages of this stream and branch in every state that still needs action; ERROR and
            // FATAL_ERROR are not in the list, so packages in those states are not picked up
            // again.
            List<ProcessingTpkgOut> tpkgOutList = processingTpkgOutRepository.getTpkgIdList(itvIn.getId(),
                    Arrays.asList(TpkgOutStatus.FORMED.getId(), TpkgOutStatus.CREATED.getId(),
                            TpkgOutStatus.FORM_ERROR.getId(), TpkgOutStatus.SEND_ERROR.getId(),
                            TpkgOutStatus.UNKNOWN.getId()), intId);
            log.trace("answerHandler: tpkgOutList '{}'", tpkgOutList);
            // Each pass either settles a package and resets tpkgOutId to null, or leaves it open;
            // the first package left open ends the loop and becomes the one that new files are
            // added to.
            for (ProcessingTpkgOut tpkg : tpkgOutList) {
                tpkgOutId = tpkg.getTpkgId();
                totalFileSize = 0;
                TpkgOutApiDto tpkgOutApiDto;
                try {
                    // Asks the shell for the package's current state and files; a failure marks
                    // the local row ERROR, logs an action and goes on to the next package.
                    tpkgOutApiDto = getPackageInfo(tpkgOutId);
                    log.trace("answerHandler: tpkgOutApiDto '{}'", tpkgOutApiDto);
                    tpkgFileName = tpkgOutApiDto.getFileName();
                } catch (Exception e) {
                    processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.ERROR.getId());
                    String errMessage = String.format("Ошибка при получении информации о" +
                                    " ранее созданном файле ТА ИД=%s. %s",
                            tpkgOutId, e.getMessage());
                    log.error("answerHandler: '{}'", errMessage);
                    String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                    Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                    loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.ACTION_ERROR);
                    loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                    tpkgOutId = null;
                    continue;
                }
                List<String> fileNameList = new ArrayList<>();
                // ITV_TQ ARHNALKO files travel encrypted as name.enc but are journaled without
                // .enc, so the suffix is removed to match their journal rows.
                for (TpkgOutFileApiDto info : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
                    if (itvIn == FoivItv.ITV_TQ && info.getFileName().toUpperCase().startsWith("ARHNALKO"))
                        fileNameList.add(FilenameUtils.getExtension(info.getFileName()).equalsIgnoreCase("enc") ?
                                FilenameUtils.getBaseName(info.getFileName()) : info.getFileName());
                    else
                        fileNameList.add(info.getFileName());
                }
                log.trace("answerHandler: fileNameList '{}'", fileNameList);
                // The shell already reports a sent state, so only the local row is brought to SENT
                // and the journal update after this branch runs.
                if (PACKAGE_SENT_STATUSES.contains(tpkgOutApiDto.getStateId())) {
                    processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.SENT.getId());
                    tpkgOutId = null;
                } else if (tpkg.getStatus() != TpkgOutStatus.UNKNOWN.getId()) {
                    // Inside the send window: try to send; outside it, the package is expired
                    // below.
                    if (tpkg.getCreateDate().after(modifiedDate)) {
                        try {
                            if (tpkg.getStatus() == TpkgOutStatus.CREATED.getId()) {
                                // Only a package still being filled needs its byte total, for the
                                // size limit checked before another file joins it.
                                totalFileSize = processingJournalRepository.getTotalFileSizeByFileName(intId, fileNameList);
                            }
                            // The last SENT time for this stream and branch replaces the default
                            // start, so the batching interval counts from the last real send.
                            Date lastSendDate = processingJournalRepository.getMaxStatusDateByDirectionIdAndStatusId(
                                    itvIn.getId(),intId, Direction.OUT.getId(), ProcessStatus.SENT.getId());
                            if (lastSendDate != null)
                                startTimestamp = lastSendDate.getTime();
                        } catch (Exception e) {
                            processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.ERROR.getId());
                            String errMessage = String.format("Проверка выполнения условий для отправки ранее" +
                                            " сформированного файла ТА ИД=%s. %s",
                                    tpkgOutId, e.getMessage());
                            log.error("answerHandler: '{}'", errMessage);
                            String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                            loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.ACTION_ERROR);
                            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                            tpkgOutId = null;
                            continue;
                        }
                        currentTimestamp = System.currentTimeMillis();
                        log.trace("answerHandler: tpkgFileName '{}' totalFileSize '{}' interval '{}'", tpkgFileName, totalFileSize, currentTimestamp - startTimestamp);
                        try {
                            log.trace("answerHandler: batchSendingInterval '{}'", batchSendingInterval);
                            // Same key form as resetTimeout stores, so a reset request for this
                            // stream and branch forces the send.
                            String key = String.join("_", itvIn.getId(), strId);
                            // Send now when the package is FORMED, a form or send attempt failed
                            // before, the interval since the last send has run out, or a reset was
                            // asked for; otherwise a CREATED package keeps waiting for files. With
                            // a 5 minute interval and the last send 3 minutes ago, a CREATED
                            // package waits.
                            if (tpkgFileName != null &&
                                    (tpkg.getStatus() == TpkgOutStatus.FORMED.getId() ||
                                            tpkg.getStatus() == TpkgOutStatus.FORM_ERROR.getId() ||
                                            tpkg.getStatus() == TpkgOutStatus.SEND_ERROR.getId() ||
                                            currentTimestamp - startTimestamp >= batchSendingInterval * 60000 ||
                                            resetTimeoutItvBranchList.contains(key))) {
                                // The reset request is used up by this send.
                                if (resetTimeoutItvBranchList.contains(key))
                                    resetTimeoutItvBranchList.remove(key);
                                Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, tpkgFileName);
                                // onlySend is true for SEND_ERROR, so only the send is retried
                                // without packing again; the outgoing route is passed as the
                                // connection parameter name.
                                String tpkgOutApiDtoInfo = packTpkgOutAndSend(tpkgOutId, null, null, null, routeTaOut,
                                        tpkg.getStatus() == TpkgOutStatus.SEND_ERROR.getId(), commKind, isRunning);
                                log.trace("answerHandler: tpkgOutApiDtoInfo '{}'", tpkgOutApiDtoInfo);
                                processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.SENT.getId());
                                tpkgOutId = null;
                                loggerService.logActionEnd(actionId, tpkgFileName, ActionStates.EXECUTED);
                            }
                        } catch (Exception e) {
                            // The exception type sets the status seen by the next run:
                            // FATAL_ERROR, SEND_ERROR (retried as send only), FORM_ERROR
                            // (retried), UNKNOWN for a stopped wait, and ERROR for anything else.
                            int status = TpkgOutStatus.ERROR.getId();
                            if (e instanceof FatalErrorException)
                                status = TpkgOutStatus.FATAL_ERROR.getId();
                            else if (e instanceof SendErrorException)
                                status = TpkgOutStatus.SEND_ERROR.getId();
                            else if (e instanceof FormErrorException)
                                status = TpkgOutStatus.FORM_ERROR.getId();
                            else if (e instanceof ProcessStopException) {
                                status = TpkgOutStatus.UNKNOWN.getId();
                                log.warn(e.getMessage());
                            }
                            processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, status);
                            tpkgOutId = null;
                            // For UNKNOWN the journal and monitor keep their current state; every
                            // other failure marks the package's files as errors.
                            if (status != TpkgOutStatus.UNKNOWN.getId()) {
                                Date statusDate = new Date();
                                LocalDateTime localDateTime = LocalDateTime.now();
                                // All journal rows that carry this package name are set to ERROR
                                // with one shared text.
                                processingJournalRepository.updateStatusByTpkgNameAndIntId(intId,
                                        ProcessStatus.ERROR.getId(), statusDate,
                                        "Ошибка при попытке отправки файла ТА", tpkgFileName);
                                for (String fileName : fileNameList) {
                                    ProcessInfo processInfo = ProcessInfo.builder()
                                            .itvId(itvIn.getId())
                                            .fileName(fileName)
                                            .tpkgName(tpkgFileName)
                                            .status(ProcessStatus.ERROR.getName())
                                            .statusType(ProcessStatus.ERROR.getType().toString())
                                            .message("Ошибка при попытке отправки файла ТА")
                                            .strId(strId)
                                            .directionId(Direction.OUT.getId())
                                            .build();
                                    utilityProcessService.refreshMonitor(processInfo, localDateTime);
                                }
                                String errMessage = String.format("Ошибка при попытке отправки" +
                                                " файла ТА %s. %s",
                                        tpkgFileName, e.getMessage());
                                log.error(errMessage);
                                String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                                Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                                loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.ACTION_ERROR);
                                loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                            }
                            // continue skips the SENT journal update below and moves to the next
                            // package.
                            continue;
                        }
                    } else {
                        // Past the send window: the package and its journal rows are set to error
                        // and the event is logged as a warning.
                        processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.ERROR.getId());
                        tpkgOutId = null;
                        Date statusDate = new Date();
                        processingJournalRepository.updateStatusByTpkgNameAndIntId(intId,
                                ProcessStatus.ERROR.getId(), statusDate,
                                "Ошибка при попытке отправки файла ТА", tpkgFileName);
                        String errMessage = String.format("Истек период времени для отправки файла ТА %s",
                                tpkgFileName);
                        log.warn(errMessage);
                        String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                        Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                        loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.WARNING);
                        loggerService.logActionEnd(actionId, msg, ActionStates.WARNING);
                        continue;
                    }
                }
                // tpkgOutId is null here only for a package that counts as sent, so its journal
                // rows and FilesOut rows go to SENT; a package still open ends the loop instead.
                if (tpkgOutId == null) {
                    Date statusDate = new Date();
                    LocalDateTime localDateTime = LocalDateTime.now();
                    processingJournalRepository.updateStatusByTpkgNameAndIntId(intId,
                            ProcessStatus.SENT.getId(), statusDate,
                            ProcessStatus.SENT.getDesc(), tpkgFileName);
                    for (String fileName : fileNameList) {
                        // FilesOut rows are matched by package name, so every message registered
                        // with this archive is updated.
                        filesOutRepository.updateStatusByPkgName(fileName,
                                FileXmlOutProcessStatus.SENT.getId(), statusDate);
                        ProcessInfo processInfo = ProcessInfo.builder()
                                .itvId(itvIn.getId())
                                .fileName(fileName)
                                .tpkgName(tpkgFileName)
                                .status(ProcessStatus.SENT.getName())
                                .statusType(ProcessStatus.SENT.getType().toString())
                                .message(ProcessStatus.SENT.getDesc())
                                .strId(strId)
                                .directionId(Direction.OUT.getId())
                                .build();
                        utilityProcessService.refreshMonitor(processInfo, localDateTime);
                    }
                } else
                    break;
            }
        }

        // Lists the data files of each stream in the base directory; start also times the empty
        // case.
        Instant start = Instant.now();
        for (FoivItv itv : itvList) {
            fileList.addAll(utilityProcessService.getDataFileList(itv, dirBase));
        }
        log.trace("answerHandler: fileList.size '{}' fileList '{}'", fileList.size(), fileList);
        // Nothing to send: the listing time is reported as a no-packet statistic and the handler
        // returns.
        if (fileList.isEmpty()) {
            Duration duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
            long waitTime = duration.toMillis();
            addNoPacketStat.accept(waitTime);
            return;
        }

        String regNom, depNom;
        boolean signUsed, signContUsed;
        SystemTu sysTu;
        String signFoiv, signTu;
        List<String> certList, certFnsList, certFssList, certFtsList;
        String certString, certFns, certFss, certFts;
        String dirOut, dirError, bik;
        try {
            // Registration and branch numbers are left-padded to four digits, so 42 becomes 0042,
            // matching their form in file names.
            regNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.REGNOM).toString(), 4, '0');
            depNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.DEPNOM).toString(), 4, '0');
            signUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.SIGNUSED);
            signContUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.SIGNCONTUSED);
            sysTu = profileParService.getBankSysSystemTuPar(strId, BankSysPar.SYSTU);
            signFoiv = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIV);
            signTu = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTU);
            certList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTLIST, ";", true);
            certString = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTLIST);
            // VBK certificates are read only for PSD with ITV_YZ; they become the recipients of
            // non-UKVBK YZ files.
            if (sysTu.equals(SystemTu.PSD) && itvIn == FoivItv.ITV_YZ)
                certVbk = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTVBK, ";", true);
            dirOut = profileParService.getCommItvPar(strId, itvIn, ItvDir.DIR_OUT);
            dirError = profileParService.getItvAfSubDir(strId, itvIn, ItvDir.DIR_OUT, ItvSubDir.DIR_ERROR);
            bik = profileParService.getBankStringPar(strId, BankPar.BIK);
            certFns = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTFNS);
            certFss = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTFSS);
            certFnsList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTFNS, ";", true);
            certFssList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTFSS, ";", true);
            certFts = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTFTS);
            certFtsList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTFTS, ";", true);
        } catch (MultiProfileException | MismatchedItvParType e) {
            log.error(e.getMessage());
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, String.format("Ошибка при получении значений параметров из профиля. %s",
                    e.getMessage()), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return;
        }
        log.trace("answerHandler: itvIn '{}' strId '{}' SIGNUSED '{}' SIGNCONTUSED '{}' SIGNTU '{}' SIGNFOIV '{}'", itvIn, strId, signUsed, signContUsed, signTu, signFoiv);
        // ARJ is required when content signing or the integrity check is on; without it no file is
        // processed and one action error is logged.
        if (!(signContUsed || archiveIntegrityCheck) || OsUtil.isArjSet()) {
            boolean isSystemError = false;
            // Names of volumes produced by splitting in this run; they are not split again even
            // when still over 5 MiB.
            Set<String> splitVolumeNameSet = new HashSet<>();
            // Index loop rather than for-each, because split volumes are appended to fileList
            // while it runs and are handled in later passes.
            for (int i = 0; i < fileList.size(); i++) {
                // A selected ITV_FZ file named DIFM, or REQFM on PSD, over 5 MiB (5242880 bytes)
                // is split into volumes here instead of being sent.
                var dataFileInfo = fileList.get(i);
                // файл большого размера разбивается на тома, которые затем добавляются в обработку
                if (!splitVolumeNameSet.contains(dataFileInfo.getFileName()) && dataFileInfo.isSelected() &&
                        dataFileInfo.getItv() == FoivItv.ITV_FZ &&
                        (dataFileInfo.getFileName().toUpperCase().startsWith("DIFM") ||
                                (dataFileInfo.getFileName().toUpperCase().startsWith("REQFM") && sysTu.equals(SystemTu.PSD))) &&
                        dataFileInfo.getFileLen() > 5 * 1024 * 1024) {
                    // Names known before the split; after re-listing, a name outside this set is a
                    // new volume.
                    Set<String> knownFileNames = fileList.stream()
                            .map(DataFileInfo::getFileName)
                            .collect(Collectors.toSet());
                    // A temp directory with a random 32-character name holds the original during
                    // the split and is deleted in the finally block.
                    File tempDir = new File(configService.getPathDir(FoivDir.TEMP).toString() + File.separator +
                            UUID.randomUUID().toString().replace("-", ""));
                    File tempArchiveFile = new File(tempDir, dataFileInfo.getFileName());
                    try {
                        tempDir.mkdirs();
                        // Moving the original out of the base directory keeps the re-listing from
                        // finding it again; if the move fails, the file is skipped in this run.
                        FileUtils.moveFile(new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName()), tempArchiveFile);
                    } catch (Exception e) {
                        String errMsg = String.format("Не удалось переместить файл %s во временный каталог. %s",
                                dataFileInfo.getFileName(), e.getMessage());
                        log.error(errMsg);
                        continue;
                    }
                    try {
                        // Name parts split on underscores: the first is the prefix, the third is
                        // read as yyyyMMdd and passed on as yyyy-MM-dd, and a fifth part, when
                        // present, becomes mmm.
                        String[] parts = FilenameUtils.removeExtension(dataFileInfo.getFileName()).split("_");
                        log.trace("answerHandler: parts '{}'", parts);
                        ArchiveParams archiveParams = ArchiveParams.builder()
                                .itvId(itvIn.getId())
                                .prefix(parts[0])
                                .path(configService.getPathDir(FoivDir.TEMP).toString())
                                .repDate(DateUtil.fromDate(DateUtil.toDate(parts[2], "yyyyMMdd"), "yyyy-MM-dd"))
                                .bankRegNum(regNom)
                                .bankFilNum(depNom)
                                .mmm(parts.length > 4 ? parts[4] : null)
                                .build();
                        // Builds the volumes through the lazily resolved transfer service; the
                        // returned map is only logged.
                        Map<String, Object> resultMap = transferProcessService.createArchive(
                                archiveParams,
                                new MultipartFile[]{utilityProcessService.convert(tempArchiveFile)},
                                true, dirBase, strId);
                        log.trace("answerHandler: resultMap '{}'", resultMap);
                    } catch (Exception e) {
                        String errMsg = String.format("Ошибка обработки файла большого размера %s. %s",
                                dataFileInfo.getFileName(), e.getMessage());
                        log.error(errMsg);
                        try {
                            // On failure the original goes from the temp directory to the error
                            // directory, with the message attached.
                            utilityProcessService.moveFile(tempArchiveFile.toString(),
                                    dirError + File.separator + dataFileInfo.getFileName(), errMsg);
                        } catch (Exception ex) {
                            log.error(String.format("Не удалось переместить файл %s в каталог ошибочных файлов %s. %s",
                                    dataFileInfo.getFileName(), dirError, ex.getMessage()));
                        }
                    } finally {
                        try {
                            // The temp directory is removed whether or not the split succeeded.
                            FileUtils.deleteDirectory(tempDir);
                        } catch (IOException e) {
                            log.error("Не удалось удалить файл: " + e.getMessage());
                        }
                    }
                    // Re-lists the base directory; an entry matching a known one by path, name and
                    // length is skipped, anything else is appended for a later pass.
                    List<DataFileInfo> updatedFileList = new ArrayList<>();
                    for (FoivItv itv : itvList) {
                        updatedFileList.addAll(utilityProcessService.getDataFileList(itv, dirBase));
                    }
                    for (DataFileInfo newFileInfo : updatedFileList) {
                        boolean found = fileList.stream().anyMatch(f ->
                                f.getFilePath().equals(newFileInfo.getFilePath()) &&
                                        f.getFileName().equals(newFileInfo.getFileName()) &&
                                        f.getFileLen() == newFileInfo.getFileLen());
                        if (!found) {
                            fileList.add(newFileInfo);
                            // Only names unseen before the split are recorded as volumes, so they
                            // skip the split test; an oversize volume is sent as it is, with a
                            // warning.
                            if (!knownFileNames.contains(newFileInfo.getFileName())) {
                                splitVolumeNameSet.add(newFileInfo.getFileName());
                                if (newFileInfo.getFileLen() > 5 * 1024 * 1024)
                                    log.warn("Сформированный том {} превышает {} Мб и будет отправлен без повторного разбиения",
                                            newFileInfo.getFileName(), 5L);
                            }
                            log.trace("answerHandler: добавлен в обработку сформированный том '{}'", newFileInfo.getFileName());
                        }
                    }
                    // The original is finished; its volumes are processed in their own passes.
                    continue;
                }
                // start times preparation up to the send; start0 times the whole file for the
                // statistics.
                start = Instant.now();
                Instant start0 = Instant.now();
                // Per-file copies, since a resend or a multi-volume archive turns these off for
                // one file only.
                boolean signUsedActual = signUsed;
                boolean signContUsedActual = signContUsed;
                String msg = String.format("Поток %s\n%s", dataFileInfo.getItv().getId(), dataFileInfo.getFileName());
                // Opens one action per data file; all its events and its final state go to this
                // id.
                dataFileInfo.setActionId(loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg));
                // One GUID shared by the monitor entry, the renamed TRANSFER or ZAYAVKA file and,
                // for ITV_TR or resent files, the package file's guid.
                String guid = UUID.randomUUID().toString().replace("-", "");
                List<String> outFileProcessList = new ArrayList<>();
                int packFileCnt = 0;
                long packFileSize = 0;

                // The temp root is created if missing; a failure is only logged.
                File folder = new File(configService.getPathDir(FoivDir.TEMP).toString());
                if (!folder.exists()) {
                    if (!folder.mkdir()) {
                        log.error(String.format("Не удалось создать каталог %s", folder.toString()));
                    }
                }
                // Name used for journal rows: TQ ARHNALKO .enc files are journaled without .enc,
                // every other file under its own name.
                String journalFileName = itvIn == FoivItv.ITV_TQ &&
                        dataFileInfo.getFileName().toUpperCase().startsWith("ARHNALKO") &&
                        FilenameUtils.getExtension(dataFileInfo.getFileName()).equalsIgnoreCase("enc")
                        ? FilenameUtils.getBaseName(dataFileInfo.getFileName()) : dataFileInfo.getFileName();
                List<ProcessingJournal> processingJournal;
                // TQ ARHNALKO rows are found by a LIKE pattern on the journal name, so rows stored
                // with or without .enc both match.
                if (itvIn == FoivItv.ITV_TQ && dataFileInfo.getFileName().toUpperCase().startsWith("ARHNALKO"))
                    processingJournal = processingJournalRepository.findByFileNameAndIntIdTQ(
                            journalFileName + "%", intId);
                else
                    processingJournal = processingJournalRepository.findByFileNameAndIntId(
                            dataFileInfo.getFileName(), intId);
                // Only the first row is read, so the repository's ordering decides which status
                // counts.
                String resendingStatusId = processingJournal.isEmpty() ? null : processingJournal.get(0).getStatusId();
                // RESENDING marks a resend requested from the shell and RESENDING_ERRCAT one from
                // the error directory; only the former turns off envelope and signing.
                if (ProcessStatus.RESENDING.getId().equals(resendingStatusId) || ProcessStatus.RESENDING_ERRCAT.getId().equals(resendingStatusId)) {
                    dataFileInfo.setResending(true);
                    log.trace("answerHandler: повторная отправка файла '{}' из {}",
                            dataFileInfo.getFileName(),
                            ProcessStatus.RESENDING_ERRCAT.getId().equals(resendingStatusId) ? "каталога ошибочных файлов" : "оболочки");
                    // при повторной отправке не формируется оболочка и не выполняется подпись СКЗИ
                    if (ProcessStatus.RESENDING.getId().equals(resendingStatusId)) {
                        signUsedActual = false;
                        signContUsedActual = false;
                    }
                }
                // In batch mode a file already PASSED into a package counts as taken, as does a
                // SENT one.
                List<String> statusIdList = isBatchSending ? Arrays.asList(ProcessStatus.SENT.getId(),
                        ProcessStatus.PASSED.getId()) : Arrays.asList(ProcessStatus.SENT.getId());
                ProcessInfo processInfo = null;
                boolean processInfoFlag = true;
                // Name already taken: the file is rejected and an ERROR row is saved under
                // base-N.rest, N being the number of outgoing rows with that base; with two rows
                // for A.arj the new row is A-2.arj.
                if (!processingJournal.isEmpty() &&
                        statusIdList.contains(processingJournal.get(0).getStatusId())) {
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment("Нарушена уникальность имени АФ");
                    processingJournal = processingJournalRepository.findByFileNameAndDirectionId(
                            StringUtils.substringBefore(dataFileInfo.getFileName(), ".") + "%",
                            Direction.OUT.getId());
                    StringBuilder newFileName = new StringBuilder();
                    newFileName.append(StringUtils.substringBefore(dataFileInfo.getFileName(), "."))
                            .append("-").append(processingJournal.size()).append(".")
                            .append(StringUtils.substringAfter(dataFileInfo.getFileName(), "."));
                    processingJournalRepository.save(new ProcessingJournal(newFileName.toString(),
                            dataFileInfo.getFileType(), dataFileInfo.getFileLen(), dataFileInfo.getFileDate(),
                            dataFileInfo.getItvId(), Direction.OUT.getId(), ProcessStatus.ERROR.getId(), new Date(),
                            dataFileInfo.getComment(), null, intId,
                            null, null));
                    processInfo = ProcessInfo.builder()
                            .guid(guid)
                            .itvId(itvIn.getId())
                            .fileName(newFileName.toString())
                            .status(ProcessStatus.ERROR.getName())
                            .statusType(ProcessStatus.ERROR.getType().toString())
                            .message(dataFileInfo.getComment())
                            .strId(strId)
                            .directionId(Direction.OUT.getId())
                            .build();
                    utilityProcessService.refreshMonitor(processInfo);
                    // This row already carries its error, so the error update at the end of the
                    // pass is skipped.
                    processInfoFlag = false;
                } else {
                    // A name failing the stream's mask gets no journal row; processInfo stays null
                    // and the final error update is skipped.
                    if (!utilityProcessService.isNameMatches(dataFileInfo.getFileName(), dataFileInfo.getItv().getMask())) {
                        dataFileInfo.setSelected(false);
                        log.trace("answerHandler: Некорректная структура наименования АФ #1 mask '{}' fileName '{}'",
                                dataFileInfo.getItv().getMask(), dataFileInfo.getFileName().split("\\.")[0]);
                        dataFileInfo.setComment(dataFileInfo.getItv() == FoivItv.ITV_TR ?
                                String.format("Некорректное имя файла %s. Имя файла должно быть TRANSFER.ARJ или" +
                                        " TRANSFERNNN.ARJ", dataFileInfo.getFileName()) :
                                "Некорректная структура наименования АФ");
                        processInfoFlag = false;
                    } else {
                        // TRANSFER files of ITV_TR and ZAYAVKA files get _guid added before the
                        // extension, so TRANSFER.ARJ becomes TRANSFER_<32 hex>.ARJ and repeated
                        // names stay distinct.
                        if ((dataFileInfo.getItv() == FoivItv.ITV_TR &&
                                dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) ||
                                dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA")) {
                            try {
                                File file = new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName());
                                StringBuilder fileName = new StringBuilder();
                                fileName.append(FilenameUtils.removeExtension(dataFileInfo.getFileName()))
                                        .append("_").append(guid).append(".")
                                        .append(FilenameUtils.getExtension(dataFileInfo.getFileName()));
                                File dest = new File(dataFileInfo.getFilePath(), fileName.toString());
                                FileUtils.moveFile(file, dest);
                                dataFileInfo.setFileName(fileName.toString());
                                // The journal follows the new name from here on.
                                journalFileName = dataFileInfo.getFileName();
                                // TRANSFER files are also copied to the temp directory under the
                                // new name; ZAYAVKA files are not.
                                if (!dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA"))
                                    FileUtils.copyFile(dest, new File(configService.getPathDir(FoivDir.TEMP).toString(), fileName.toString()));
                            } catch (IOException e) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(e.getMessage());
                            }
                        }
                        // File type in the journal is the first three characters of the
                        // upper-cased extension, such as ENC for a .enc file.
                        processingJournalRepository.save(new ProcessingJournal(journalFileName,
                                FileUtil.getFileExtUpper(journalFileName).substring(0, 3),
                                dataFileInfo.getFileLen(), dataFileInfo.getFileDate(),
                                dataFileInfo.getItvId(), Direction.OUT.getId(), ProcessStatus.NEW.getId(),
                                new Date(), ProcessStatus.NEW.getDesc(), null, intId,
                                null, null));
                        processInfo = ProcessInfo.builder()
                                .guid(guid)
                                .itvId(itvIn.getId())
                                .fileName(journalFileName)
                                .status(ProcessStatus.NEW.getName())
                                .statusType(ProcessStatus.NEW.getType().toString())
                                .message(ProcessStatus.NEW.getDesc())
                                .strId(strId)
                                .actionId(dataFileInfo.getActionId())
                                .directionId(Direction.OUT.getId())
                                .build();
                        utilityProcessService.refreshMonitor(processInfo);
                        // The file is registered as accepted before its name is checked.
                        loggerService.logEvent(dataFileInfo.getActionId(),
                                EventName.FILE_ACCEPTED.getName(), getClass().getName(), EventStates.EXECUTED);
                    }
                }
                if (dataFileInfo.isSelected()) {
                    // checkFileName returns null when the name passes; otherwise its text becomes
                    // the rejection comment.
                    String result = checkFileName(dataFileInfo, Direction.OUT, new CheckReq(regNom, depNom, sysTu, bik));
                    if (result != null) {
                        dataFileInfo.setSelected(false);
                        dataFileInfo.setComment(result);
                    } else {
                        // Name passed: journal and monitor move to CONTROLED.
                        processingJournalRepository.updateStatusByFileNameAndIntId(journalFileName, intId,
                                ProcessStatus.CONTROLED.getId(), new Date(), ProcessStatus.CONTROLED.getDesc());
                        processInfo.setStatus(ProcessStatus.CONTROLED.getName());
                        processInfo.setStatusType(ProcessStatus.CONTROLED.getType().toString());
                        processInfo.setMessage(ProcessStatus.CONTROLED.getDesc());
                        utilityProcessService.refreshMonitor(processInfo);
                        loggerService.logEvent(dataFileInfo.getActionId(),
                                EventName.FILENAME_CHECKED.getName(), getClass().getName(), EventStates.EXECUTED);
                    }
                }

                List<CryptoOrder> cryptoOrders = new ArrayList<>();
                // Inner files go to a temp folder named after the data file without its extension.
                Path innerFilePath = Paths.get(configService.getPathDir(FoivDir.TEMP).toString() +
                        File.separator + FilenameUtils.removeExtension(dataFileInfo.getFileName()));
                File innerFolder = new File(innerFilePath.toString());
                if (!dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA")) {
                    // The folder is created only when some signing is in use; ZAYAVKA files never
                    // get one.
                    if (!innerFolder.exists() && (signUsedActual || signContUsedActual)) {
                        if (!innerFolder.mkdir()) {
                            log.error(String.format("Не удалось создать каталог %s", innerFolder.toString()));
                        }
                    }
                }
                File dataFile = new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName());
                // Content processing is turned off for an FZ file that is a volume or the head of
                // a multi-volume set.
                if (dataFileInfo.isSelected() && itvIn == FoivItv.ITV_FZ && signContUsedActual &&
                        belongsToMultiVolumeArchive(dataFileInfo, fileList)) {
                    signContUsedActual = false;
                    log.warn("Обнаружен многотомный архив '{}'. Содержимое многотомных архивов не обрабатывается!", dataFileInfo.getFileName());
                }
                // For ITV_YZ only UKVBK files have their content processed.
                if (itvIn == FoivItv.ITV_YZ && !dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK"))
                    signContUsedActual = false;
                // Prefix lists come from the stream's comma-separated settings; an empty PT
                // setting splits to one empty string, which is removed so it matches nothing.
                List<String> prefixXmlList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefixXml().split(",")));
                List<String> prefixPtList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefixPt().split(",")));
                prefixPtList.removeAll(Arrays.asList(""));
                log.trace("answerHandler: prefixXmlList '{}' prefixPtList '{}' signContUsed '{}'", prefixXmlList, prefixPtList, signContUsedActual);
                // Set true and not changed below, so inner-file crypto is queued as orders for the
                // shell's create-send call, and the local sign and encrypt branches run only for
                // TRANSFER files.
                boolean createSendUse = true;
                // Content is inspected for non-ZAYAVKA files of the content-signing streams when
                // content signing is on, and for ITV_XZ when signing is on.
                if (!dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA") && dataFileInfo.isSelected() &&
                        ((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_TR ||
                                FOIV_ITV_LIST.contains(itvIn)) && signContUsedActual ||
                                (itvIn == FoivItv.ITV_XZ && signUsedActual))) {
                    Instant start2 = Instant.now();
                    List<FileInfo> fileInfoList = new ArrayList<>();
                    if (dataFileInfo.isSelected()) {
                        try {
                            // Lists the entries without extracting; an error or an empty list
                            // rejects the file.
                            fileInfoList = sevenZipArchiveService.getArchFileList(dataFile);
                            log.trace("answerHandler: fileInfoList.size '{}' fileInfoList '{}'", fileInfoList.size(), fileInfoList);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment("Ошибка обработки ЭС. " + e.getMessage());
                        }
                        // An empty listing is treated as an archive that could not be opened.
                        if (fileInfoList.isEmpty()) {
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(String.format("Ошибка обработки ЭС. " +
                                    "Не удалось открыть архив %s", dataFileInfo.getFileName()));
                        }
                        // Entry limits: over 2000 rejects 2Z files starting AN, BN or EN and all
                        // PZ and TZ files; over 1000 rejects 2Z files starting Z.
                        if (messageCountControl) {
                            String errMessage = null;
                            if (((itvIn == FoivItv.ITV_2Z && utilityProcessService.startsWith(dataFileInfo.getFileName(), Arrays.asList("AN", "BN", "EN"))) ||
                                    (itvIn == FoivItv.ITV_PZ) || (itvIn == FoivItv.ITV_TZ)) &&
                                    fileInfoList.size() > 2000) {
                                errMessage = String.format("Превышено максимальное количество ЭС в АФ %s штук", 2000);
                            } else if (itvIn == FoivItv.ITV_2Z &&
                                    utilityProcessService.startsWith(dataFileInfo.getFileName(), Arrays.asList("Z")) &&
                                    fileInfoList.size() > MESSAGE_COUNT_LIMIT) {
                                errMessage = String.format("Превышено максимальное количество ЭС в АФ %s штук", MESSAGE_COUNT_LIMIT);
                            }
                            if (errMessage != null) {
                                log.error(errMessage);
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(errMessage);
                            }
                        }
                    }
                    if (dataFileInfo.isSelected()) {
                        List<String> allPrefixList;
                        // ITV_TR accepts its general prefixes; other streams accept the XML and PT
                        // prefixes, and TZ, PZ and TQ also accept ON_ entries.
                        if (itvIn == FoivItv.ITV_TR) {
                            allPrefixList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefix().split(",")));
                        } else {
                            allPrefixList = new ArrayList<>(prefixXmlList);
                            if (!prefixPtList.isEmpty() && !prefixPtList.get(0).isEmpty())
                                allPrefixList.addAll(prefixPtList);
                        }
                        if (itvIn == FoivItv.ITV_TZ || itvIn == FoivItv.ITV_PZ || itvIn == FoivItv.ITV_TQ)
                            allPrefixList.add("ON_");
                        // Each entry must start with an accepted prefix; for TR, an XML entry on
                        // Linux, a title-name spelling elsewhere, or a KFB entry also passes. The
                        // first failing entry rejects the file.
                        for (FileInfo innerFileInfo : fileInfoList) {
                            boolean ok = false;
                            for (String prefix : allPrefixList) {
                                if (innerFileInfo.getFileName().toUpperCase().startsWith(prefix) ||
                                        (itvIn == FoivItv.ITV_TR && ((configService.isOsLinux()
                                                && FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml"))
                                                || (!configService.isOsLinux()
                                                && titleNameList.contains(innerFileInfo.getFileName()))
                                                || FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("KFB")))) {
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(String.format("Некорректное имя файла %s в составе архивного файла %s", innerFileInfo.getFileName(), dataFileInfo.getFileName()));
                                log.error(dataFileInfo.getComment());
                                break;
                            }
                            if (edNameControl) {
                                // For FZ, TZ, XZ and YZ, an entry whose name begins in the GU
                                // format must have 0000 as its second underscore part;
                                // ABC12345678_0001_GU01_1_1_0001_0001 is rejected.
                                String fileMaskGU = "^[A-Za-z]{2,5}\\d{8}_\\d{4}_[GUgu]{2}\\d{2}_\\d{1}_\\d{1}_\\d{4}_\\d{4}";
                                if (itvIn == FoivItv.ITV_FZ || itvIn == FoivItv.ITV_TZ || itvIn == FoivItv.ITV_XZ ||
                                        itvIn == FoivItv.ITV_YZ) {
                                    String[] parts = innerFileInfo.getFileName().split("_");
                                    Pattern pattern = Pattern.compile(fileMaskGU);
                                    Matcher matcher = pattern.matcher(innerFileInfo.getFileName());
                                    if (matcher.lookingAt()) {
                                        if (parts.length > 1) {
                                            if (!parts[1].equals("0000")) {
                                                dataFileInfo.setSelected(false);
                                                dataFileInfo.setComment(String.format("Некорректный" +
                                                        " регистрационный номер %s в наименовании ЭД %s", parts[1], innerFileInfo.getFileName()));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (dataFileInfo.isSelected() && (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS)) {
                        for (FileInfo innerFileInfo : fileInfoList) {
                            // For MZ and NS, an entry named like an outgoing file already accepted
                            // by the recipient rejects the whole archive.
                            List<FilesOut> outFileList = filesOutRepository.findByFileNameAndByStatusId(
                                    innerFileInfo.getFileName(), FileXmlOutProcessStatus.ACCEPTED_FOIV.getId());
                            if (!outFileList.isEmpty()) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(String.format("Архивный файл содержит ЭД, имя которого" +
                                        " совпадает с именем ранее отправленного и принятого ФОИВ ЭД %s", innerFileInfo.getFileName()));
                                break;
                            }
                        }
                    }
                    if (dataFileInfo.isSelected() && (itvIn == FoivItv.ITV_TQ || itvIn == FoivItv.ITV_PZ)) {
                        // For TQ and PZ the entries are compared in lower case: each non-PT XML
                        // needs a .sign or .sig partner (x.sign or x.xml.sign), each signature
                        // needs its XML, other extensions fail, and an on_ XML needs some non-on_
                        // XML beside it.
                        List<String> innerFileNameList = new ArrayList<>();
                        for (FileInfo innerFileInfo : fileInfoList) {
                            innerFileNameList.add(innerFileInfo.getFileName().toLowerCase());
                        }
                        boolean ok = true;
                        String errMsg = "";
                        for (String innerFileName : innerFileNameList) {
                            if (FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("xml")) {
                                // PT-prefixed XML entries need no signature file.
                                if (utilityProcessService.startsWith(innerFileName, prefixPtList))
                                    continue;
                                if (!innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName) + ".sign") &&
                                        !innerFileNameList.contains(innerFileName + ".sign") &&
                                        !innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName) + ".sig") &&
                                        !innerFileNameList.contains(innerFileName + ".sig")) {
                                    ok = false;
                                    errMsg = String.format("Для файла %s не найден соответствующий sign-файл", innerFileName);
                                }
                            } else if (FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("sign") ||
                                    FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("sig")) {
                                // A signature file carrying a PT prefix is not allowed.
                                if (utilityProcessService.startsWith(innerFileName, prefixPtList)) {
                                    ok = false;
                                    errMsg = String.format("Некорректный файл %s", innerFileName);
                                } else {
                                    if (!innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName) + ".xml") &&
                                            !innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName))) {
                                        ok = false;
                                        errMsg = String.format("Для файла %s не найден соответствующий xml-файл", innerFileName);
                                    }
                                }
                            } else {
                                ok = false;
                                errMsg = String.format("Некорректный файл %s", innerFileName);
                            }
                            if (ok && innerFileName.startsWith("on_") &&
                                    FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("xml")) {
                                ok = false;
                                errMsg = String.format("Для файла МЧД %s не найден основной xml-файл", innerFileName);
                                for (String innerFileName2 : innerFileNameList) {
                                    if (!innerFileName2.startsWith("on_") &&
                                            FilenameUtils.getExtension(innerFileName2).equalsIgnoreCase("xml")) {
                                        ok = true;
                                        break;
                                    }
                                }
                            }
                            if (!ok) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(String.format("Некорректное содержимое АФ. %s", errMsg));
                                log.error(dataFileInfo.getComment());
                                break;
                            }
                        }
                    }

                    // A TRANSFER archive must hold at least one XML entry, the title file.
                    if (dataFileInfo.isSelected() && itvIn == FoivItv.ITV_TR && dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                        boolean ok = false;
                        String errMsg = "В составе АФ не найден файл Заголовок.xml";
                        for (FileInfo innerFileInfo : fileInfoList) {
                            if (FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml")) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(String.format("Некорректное содержимое АФ. %s", errMsg));
                            log.error(dataFileInfo.getComment());
                        }
                    }

                    if (dataFileInfo.isSelected()) {
                        // Key types for inner files come from the stream and system, for the
                        // outgoing direction.
                        KeyType innerSignKeyType = itvIn.getContentSignKey(sysTu, ItvDir.DIR_OUT);
                        KeyType innerEncryptKeyType = itvIn.getContentEncryptKey(sysTu, ItvDir.DIR_OUT);
                        int innerFileCount = 0;
                        // MZ, NS and YZ with content signing, and XZ with signing, are extracted
                        // to the inner folder; the listing returned here replaces the earlier one.
                        if (((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_YZ) &&
                                signContUsedActual) || (itvIn == FoivItv.ITV_XZ && signUsedActual)) {
                            log.trace("answerHandler: Распаковка АФ КО {} во временный каталог РФОИВ...", dataFileInfo.getFileName());
                            try {
                                fileInfoList = sevenZipArchiveService.extractFiles(dataFile, innerFilePath);
                            } catch (Exception e) {
                                log.error(e.getMessage());
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment("Ошибка распаковки АФ. " + e.getMessage());
                                fileInfoList = new ArrayList<>();
                            }
                        }

                        List<FilesOut> filesOutList = new ArrayList<>();
                        List<FilesIn> filesInList = new ArrayList<>();
                        // Every entry counts toward the content statistics, processed or not.
                        for (FileInfo innerFileInfo : fileInfoList) {
                            innerFileCount++;
                            packFileCnt++;
                            packFileSize += innerFileInfo.getFileLen();
                            // TR XML entries, the title files, skip unpacking and registration.
                            if (itvIn != FoivItv.ITV_TR || !FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml")) {
                                // TRANSFER archives are unpacked one entry at a time, as each
                                // entry comes up.
                                if (dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                                    try {
                                        sevenZipArchiveService.unpackFile(dataFile, innerFilePath, innerFileInfo.getFileName());
                                    } catch (Exception e) {
                                        log.error(e.getMessage());
                                        dataFileInfo.setSelected(false);
                                        dataFileInfo.setComment("Ошибка извлечения ЭС из АФ. " + e.getMessage());
                                        break;
                                    }
                                }
                                if (((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_YZ) &&
                                        signContUsedActual) || (itvIn == FoivItv.ITV_XZ && signUsedActual)) {
                                    // Prefix length is 2 for XZ, 5 for YZ and 3 for the others.
                                    String prefix;
                                    if (itvIn == FoivItv.ITV_XZ)
                                        prefix = innerFileInfo.getFileName().substring(0, 2).toUpperCase();
                                    else if (itvIn == FoivItv.ITV_YZ)
                                        prefix = innerFileInfo.getFileName().substring(0, 5).toUpperCase();
                                    else
                                        prefix = innerFileInfo.getFileName().substring(0, 3).toUpperCase();
                                    log.trace("answerHandler: prefix '{}' signContUsed '{}'", prefix, signContUsedActual);
                                    // Entries with an XML or PT prefix are registered in FilesOut
                                    // as ED or PT; a .vrb entry is recorded under its .xml name,
                                    // so abc.vrb becomes abc.xml.
                                    if (prefixXmlList.contains(prefix) || prefixPtList.contains(prefix)) {
                                        String newInnerFileName = null;
                                        if (FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("vrb"))
                                            newInnerFileName = innerFileInfo.getFileName().replace(
                                                    FilenameUtils.getExtension(innerFileInfo.getFileName()), "xml");
                                        filesOutRepository.save(new FilesOut(
                                                newInnerFileName != null ? newInnerFileName : innerFileInfo.getFileName(),
                                                dataFileInfo.getFileName(), innerFileInfo.getFileLen(),
                                                innerFileInfo.getFileDate(), prefixXmlList.contains(prefix) ? FileOutTypes.ED.getId() :
                                                FileOutTypes.PT.getId(), itvIn.getId(), new Date(),
                                                FileXmlOutProcessStatus.REGISTERED.getId(), null, null, null, intId));
                                        outFileProcessList.add(newInnerFileName != null ? newInnerFileName : innerFileInfo.getFileName());
                                        if (prefixPtList.contains(prefix)) {
                                            if (signContUsedActual) {
                                                // A PT entry answers an incoming file: dropping the
                                                // text up to the first underscore and the extension
                                                // gives its name, so PB1_ABC123.xml gives ABC123;
                                                // for PB2 the last underscore part is dropped too.
                                                String inFileName = StringUtils.substringAfter(innerFileInfo.getFileName(), "_");
                                                String inFileNameWithoutExt = FilenameUtils.removeExtension(inFileName);
                                                if (prefix.equalsIgnoreCase("PB2"))
                                                    inFileNameWithoutExt = StringUtils.substringBeforeLast(inFileNameWithoutExt, "_");
                                                List<String> prefixXmlInList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefixXmlIn().split(",")));
                                                String inFilePrefix = inFileNameWithoutExt.substring(0, 3).toUpperCase();
                                                if (prefixXmlInList.contains(inFilePrefix)) {
                                                    log.trace("answerHandler: inFileNameWithoutExt '{}' inFilePrefix '{}'", inFileNameWithoutExt, inFilePrefix);
                                                    // Incoming files with that name plus .xml; only
                                                    // those get a status from this answer.
                                                    List<FilesIn> inFileList = filesInRepository.getFileInfoByFileName(inFileNameWithoutExt + ".xml");
                                                    if (!inFileList.isEmpty()) {
                                                        Map<String, String> checkMap;
                                                        try {
                                                            // The answer's check code and message come from
                                                            // parsing the extracted file; a parse error rejects
                                                            // the data file.
                                                            checkMap = xmlProcessService.parseXml(new File(innerFilePath.toString(),
                                                                    innerFileInfo.getFileName()), itvIn);
                                                        } catch (Exception e) {
                                                            log.error(e.getMessage());
                                                            dataFileInfo.setSelected(false);
                                                            dataFileInfo.setComment("Ошибка разбора XML. " + e.getMessage());
                                                            break;
                                                        }
                                                        String checkCode = checkMap.get("checkCode");
                                                        String checkMessage = checkMap.get("checkMessage");
                                                        String outFileName = newInnerFileName != null ? newInnerFileName :
                                                                innerFileInfo.getFileName();
                                                        for (FilesIn inFileInfo : inFileList) {
                                                            log.trace("answerHandler: inFileInfo '{}'", inFileInfo);
                                                            String outFileNameList;
                                                            // Outgoing names are appended with semicolons unless
                                                            // already present (case-insensitive); the list keeps
                                                            // only its last 250 characters.
                                                            if (inFileInfo.getOutFileName() == null)
                                                                outFileNameList = outFileName;
                                                            else if (inFileInfo.getOutFileName() != null &&
                                                                    !inFileInfo.getOutFileName().toLowerCase().contains(outFileName.toLowerCase())) {
                                                                outFileNameList = inFileInfo.getOutFileName() + ";" + outFileName;
                                                            } else
                                                                outFileNameList = inFileInfo.getOutFileName();
                                                            // Check code 01 marks the incoming file accepted by
                                                            // the bank; any other code marks it not accepted.
                                                            FilesIn filesIn = FilesIn.builder()
                                                                    .fileName(inFileInfo.getFileName())
                                                                    .statusId(checkCode.equals("01") ? FileXmlInProcessStatus.ACCEPTED_KO.getId() :
                                                                            FileXmlInProcessStatus.NOT_ACCEPTED_KO.getId())
                                                                    .statusDate(new Date())
                                                                    .outFileName(StringUtils.right(outFileNameList, MAX_NAME_LEN))
                                                                    .build();
                                                            filesInList.add(filesIn);
                                                        }
                                                        // Updates are collected here and written after the
                                                        // entry loop.
                                                        FilesOut filesOut = FilesOut.builder()
                                                                .fileName(outFileName)
                                                                .statusId(FilePtProcessStatus.MANIPULATED.getId())
                                                                .statusDate(new Date())
                                                                .checkCode(checkCode)
                                                                .checkMessage(checkMessage)
                                                                .build();
                                                        filesOutList.add(filesOut);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Content signing on: each entry gets a signature and, where the
                            // stream requires it, encryption.
                            if (signContUsedActual) {
                                // Skipped entirely: TR XML entries, TQ NALKO entries and TZ
                                // signature files.
                                if (!(itvIn == FoivItv.ITV_TR && FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml")) &&
                                        !(itvIn == FoivItv.ITV_TQ && innerFileInfo.getFileName().toUpperCase().startsWith("NALKO")) &&
                                        !(itvIn == FoivItv.ITV_TZ && FilenameUtils.getExtension(innerFileInfo.getFileName()).toLowerCase().startsWith("sig"))) {
                                    // TZ PDF or TIF entries over 5 MiB (5242880 bytes) reject the
                                    // whole file.
                                    if (itvIn == FoivItv.ITV_TZ && (FilenameUtils.getExtension(innerFileInfo.getFileName()).toLowerCase().startsWith("pdf") ||
                                            FilenameUtils.getExtension(innerFileInfo.getFileName()).toLowerCase().startsWith("tif")) &&
                                            innerFileInfo.getFileLen() > 5 * 1024 * 1024) {
                                        String errMessage = String.format("Размер файла %s превышает %s Мб", innerFileInfo.getFileName(), 5L);
                                        log.error(errMessage);
                                        dataFileInfo.setSelected(false);
                                        dataFileInfo.setComment(errMessage);
                                        break;
                                    }
                                    // Not crypto-processed: any entry of a non-UKVBK YZ file, PZ
                                    // entries whose first underscore part is not a PT prefix, and
                                    // ON_ entries.
                                    if (!(itvIn == FoivItv.ITV_YZ && !dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK")) &&
                                            !(itvIn == FoivItv.ITV_PZ && !prefixPtList.contains(innerFileInfo.getFileName().toUpperCase().split("\\_")[0])) &&
                                            !innerFileInfo.getFileName().toUpperCase().startsWith("ON_")) {
                                        File innerFile = new File(innerFilePath.toString(), innerFileInfo.getFileName());
                                        try {
                                            // NS BFN entries are not signed but may still be
                                            // encrypted.
                                            if (itvIn != FoivItv.ITV_NS || !innerFileInfo.getFileName().toUpperCase().startsWith("BFN")) {
                                                // Key name follows the content sign key type: the
                                                // FOIV key, the TU key, or empty, which skips
                                                // signing.
                                                String keyName = innerSignKeyType == KeyType.KEYFOIV ? signFoiv
                                                        : innerSignKeyType == KeyType.KEYTU ? signTu : "";
                                                if (!keyName.isEmpty()) {
                                                    // Normal files queue an attached-signature order for
                                                    // the shell; TRANSFER files are signed now and the
                                                    // entry is overwritten with the signed bytes.
                                                    if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                                                        CryptParams cryptParams = new CryptParams("signatura", keyName,
                                                                null, null, false);
                                                        cryptoOrders.add(new CryptoOrder(cryptParams, innerFileInfo.getFileName(),
                                                                CryptOperEnum.SIG_ATT));
                                                    } else {
                                                        byte[] signFile = signFile(innerFile.toString(), keyName);
                                                        try (FileOutputStream fos = new FileOutputStream(innerFile.toString())) {
                                                            fos.write(signFile);
                                                        }
                                                    }
                                                }
                                            }
                                            // Encryption is skipped for MZ AFN files' PB and BZ
                                            // entries, every entry of MZ AFD files, NS PT entries
                                            // and all of ITV_SZ.
                                            if (!(itvIn == FoivItv.ITV_MZ && dataFileInfo.getFileName().toUpperCase().startsWith("AFN") && (innerFileInfo.getFileName().toUpperCase().startsWith("PB") ||
                                                    innerFileInfo.getFileName().toUpperCase().startsWith("BZ"))) && !(itvIn == FoivItv.ITV_MZ && dataFileInfo.getFileName().toUpperCase().startsWith("AFD")) &&
                                                    !(itvIn == FoivItv.ITV_NS && innerFileInfo.getFileName().toUpperCase().startsWith("PT")) && itvIn != FoivItv.ITV_SZ) {
                                                // Recipients default to the stream's certificate
                                                // list; 2Z and TZ switch to FNS, FSS or FTS
                                                // certificates by name when the stream has them.
                                                String recipientsCertificates = certString;
                                                List<String> recipientsCertificatesList = new ArrayList<>();
                                                if (itvIn == FoivItv.ITV_2Z) {
                                                    if (innerFileInfo.getFileName().toUpperCase().startsWith("SBC")) {
                                                        if (itvIn.hasFnsCert() && itvIn.hasFssCert()) {
                                                            recipientsCertificates = certFns + ";" + certFss;
                                                            recipientsCertificatesList.addAll(certFnsList);
                                                            recipientsCertificatesList.addAll(certFssList);
                                                        }
                                                    } else {
                                                        if (itvIn.hasFnsCert()) {
                                                            recipientsCertificates = certFns;
                                                            recipientsCertificatesList.addAll(certFnsList);
                                                        }
                                                    }
                                                }
                                                if (itvIn == FoivItv.ITV_TZ) {
                                                    if (dataFileInfo.getFileName().toUpperCase().startsWith("PSEI") || dataFileInfo.getFileName().toUpperCase().startsWith("DCEI")) {
                                                        if (itvIn.hasFtsCert()) {
                                                            recipientsCertificates = certFts;
                                                            recipientsCertificatesList.addAll(certFtsList);
                                                        }
                                                    } else {
                                                        if (itvIn.hasFnsCert()) {
                                                            recipientsCertificates = certFns;
                                                            recipientsCertificatesList.addAll(certFnsList);
                                                        }
                                                    }
                                                }
                                                String keyName = innerEncryptKeyType == KeyType.KEYFOIV ? signFoiv
                                                        : innerEncryptKeyType == KeyType.KEYTU ? signTu : "";
                                                if (!keyName.isEmpty()) {
                                                    if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                                                        // A queued order uses the switched list when one was
                                                        // built, else the stream list; for MZ and NS it
                                                        // names its output with .vrb in place of the
                                                        // extension.
                                                        CryptParams cryptParams = new CryptParams("signatura", keyName,
                                                                !recipientsCertificatesList.isEmpty() ? recipientsCertificatesList : certList,
                                                                (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS) ?
                                                                        innerFileInfo.getFileName().replace(FilenameUtils.getExtension(innerFileInfo.getFileName()), "vrb") : null,
                                                                true);
                                                        cryptoOrders.add(new CryptoOrder(cryptParams, innerFileInfo.getFileName(), CryptOperEnum.ENCRYPT));
                                                    } else {
                                                        // Local encryption: MZ and NS delete the source and
                                                        // write the result as .vrb, XZ and YZ delete and
                                                        // rewrite the same name, others overwrite in place.
                                                        byte[] encryptFile = encryptFile(innerFile.toString(), keyName, recipientsCertificates,
                                                                true);
                                                        String innerFileName;
                                                        if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS) {
                                                            try {
                                                                Files.delete(innerFile.toPath());
                                                            } catch (IOException e) {
                                                                log.error("Не удалось удалить файл: " + e.getMessage());
                                                            }
                                                            innerFileName = innerFile.toString().replace(
                                                                    FilenameUtils.getExtension(innerFile.toString()), "vrb");
                                                        } else if (itvIn == FoivItv.ITV_XZ || itvIn == FoivItv.ITV_YZ) {
                                                            try {
                                                                Files.delete(innerFile.toPath());
                                                            } catch (IOException e) {
                                                                log.error("Не удалось удалить файл: " + e.getMessage());
                                                            }
                                                            innerFileName = innerFile.toString();
                                                        } else {
                                                            innerFileName = innerFile.toString();
                                                        }
                                                        try (FileOutputStream fos = new FileOutputStream(innerFileName)) {
                                                            fos.write(encryptFile);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            log.error(e.getMessage());
                                            dataFileInfo.setSelected(false);
                                            dataFileInfo.setComment(e.getMessage());
                                            // A shell outage is flagged, so the file stays in the
                                            // base directory and the loop stops after this file.
                                            if (e instanceof ServiceUnavailableException) {
                                                log.trace("Установка признака-текста системной ошибки");
                                                setSystemError.accept(e.getMessage());
                                                isSystemError = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Queued entries skip the per-entry progress update.
                                if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER"))
                                    continue;
                                processInfo.setStatus(ProcessStatus.WORKING.getName());
                                processInfo.setStatusType(ProcessStatus.WORKING.getType().toString());
                                processInfo.setMessage(String.format(ProcessStatus.WORKING.getDesc(), innerFileCount, fileInfoList.size()));
                                utilityProcessService.refreshMonitor(processInfo);
                            }
                        }
                        // Collected FilesIn and FilesOut updates are written once, after the
                        // entries.
                        for (FilesIn fileIn : filesInList)
                            filesInRepository.updateStatusAndInFileNameByFileName(fileIn.getFileName(),
                                    fileIn.getStatusId(), fileIn.getStatusDate(), fileIn.getOutFileName());
                        for (FilesOut fileOut : filesOutList)
                            filesOutRepository.updateStatusAndCheckCodeAndCheckMessageByFileName(fileOut.getFileName(),
                                    fileOut.getStatusId(), fileOut.getStatusDate(), fileOut.getCheckCode(), fileOut.getCheckMessage());
                    }
                    Duration duration = utilityProcessService.checkNegative(Duration.between(start2, Instant.now()));
                    log.info(String.format("Время обработки ЭС из АФ %s: {}", dataFileInfo.getFileName()),
                            DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));

                    // With queued orders the original archive goes to the shell along with them,
                    // so the unpacked folder is only removed.
                    if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                        try {
                            FileUtils.deleteDirectory(innerFolder);
                        } catch (IOException e) {
                            log.error(e.getMessage());
                        }
                    } else {
                        // TRANSFER path: the processed entries are packed again with ARJ in the
                        // temp directory and moved over the original.
                        if (dataFileInfo.isSelected()) {
                            start2 = Instant.now();
                            // For these streams the original was extracted, so it is deleted
                            // before packing again.
                            if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_XZ ||
                                    itvIn == FoivItv.ITV_YZ) {
                                try {
                                    Files.delete(dataFile.toPath());
                                } catch (IOException e) {
                                    log.error("Не удалось удалить файл: " + e.getMessage());
                                }
                            }
                            try {
                                File dataFileTmp = new File(configService.getPathDir(FoivDir.TEMP).toString(), dataFileInfo.getFileName());
                                OsUtil.ProcessResult result;
                                // ARJ's m command moves the folder's files into the archive and -y
                                // answers yes to prompts; -2d is added on Linux only.
                                if (configService.isOsLinux())
                                    result = OsUtil.runArj(new String[]{"m", "-2d", "-e", "-ha",
                                            "-i", "-y", dataFileTmp.toString(), innerFilePath.toString()});
                                else
                                    result = OsUtil.runArj(new String[]{"m", "-e", "-ha",
                                            "-i", "-y", dataFileTmp.toString(), innerFilePath.toString()});
                                // A non-zero exit raises CreateArchiveException with the run
                                // error, or the exit code when there is none; the catch below
                                // rejects the file.
                                if (result.getExitCode() != 0) {
                                    log.error(String.format("result.exitCode %s result.runError %s result.conOutput %s",
                                            result.getExitCode(), result.getRunError(),
                                            result.getConOutput().stream()
                                                    .collect(Collectors.joining(", "))));
                                    throw new CreateArchiveException(result.getRunError() != null ?
                                            result.getRunError() : String.format("Код ошибки %s", result.getExitCode()));
                                }
                                File dest = new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName());
                                try {
                                    // The original is removed first, then the new archive replaces
                                    // it.
                                    Files.delete(dest.toPath());
                                } catch (IOException e) {
                                    log.error("Не удалось удалить файл: " + e.getMessage());
                                }
                                try {
                                    Files.move(Paths.get(dataFileTmp.toString()), Paths.get(dest.toString()),
                                            StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e) {
                                    if (e instanceof AccessDeniedException) {
                                        log.error(String.format("Ошибка при перемещении файла %s. Недостаточно прав для операции. %s",
                                                dataFileTmp.toString(), e.getMessage()));
                                    } else if (e instanceof FileSystemException) {
                                        log.error(String.format("Ошибка при перемещении файла %s. Ошибка на уровне файловой системы. %s",
                                                dataFileTmp.toString(), e.getMessage()));
                                    } else {
                                        log.error(String.format("Ошибка при перемещении файла %s. %s",
                                                dataFileTmp.toString(), e.getMessage()));
                                    }
                                    dataFileInfo.setSelected(false);
                                    dataFileInfo.setComment("Ошибка при перемещении файла: " + e.getMessage());
                                }
                            } catch (Exception e) {
                                log.error(e.getMessage());
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment("Ошибка обработки ЭС. " + e.getMessage());
                            }
                            // The folder is expected to be empty after ARJ moved its files; a
                            // failed delete only logs a warning.
                            if (!innerFolder.delete())
                                log.warn(String.format("Не удалось удалить каталог %s", innerFolder.toString()));
                            duration = utilityProcessService.checkNegative(Duration.between(start2, Instant.now()));
                            log.info(String.format("Время архивирования ЭС из АФ %s: {}", dataFileInfo.getFileName()),
                                    DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                        }
                        // Content handled: journal and monitor move to MANIPULATED.
                        if (dataFileInfo.isSelected()) {
                            processingJournalRepository.updateStatusByFileNameAndIntId(journalFileName,intId,
                                    ProcessStatus.MANIPULATED.getId(), new Date(), ProcessStatus.MANIPULATED.getDesc());
                            processInfo.setStatus(ProcessStatus.MANIPULATED.getName());
                            processInfo.setStatusType(ProcessStatus.MANIPULATED.getType().toString());
                            processInfo.setMessage(ProcessStatus.MANIPULATED.getDesc());
                            utilityProcessService.refreshMonitor(processInfo);
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    EventName.MESSAGES_MANIPULATED.getName(),
                                    getClass().getName(), EventStates.EXECUTED);
                        }
                    }
                }
                // Batch YZ: looks for a CREATED package within the window whose files are all
                // UKVBK when this file is UKVBK, or all non-UKVBK otherwise; mixed packages are
                // not reused.
                if (dataFileInfo.isSelected() && isBatchSending && itvIn == FoivItv.ITV_YZ) {
                    List<ProcessingTpkgOut> tpkgOutList = processingTpkgOutRepository.getTpkgIdListForPeriod(itvIn.getId(),
                            Arrays.asList(TpkgOutStatus.CREATED.getId()), intId, modifiedDate);
                    log.trace("answerHandler: tpkgOutList '{}'", tpkgOutList);
                    for (ProcessingTpkgOut tpkg : tpkgOutList) {
                        tpkgOutId = tpkg.getTpkgId();
                        List<String> fileNameList = new ArrayList<>();
                        try {
                            TpkgOutApiDto tpkgOutApiDto = getPackageInfo(tpkgOutId);
                            tpkgFileName = tpkgOutApiDto.getFileName();
                            for (TpkgOutFileApiDto info : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
                                if (itvIn == FoivItv.ITV_TQ && info.getFileName().toUpperCase().startsWith("ARHNALKO"))
                                    fileNameList.add(FilenameUtils.getExtension(info.getFileName()).equalsIgnoreCase("enc") ?
                                            FilenameUtils.getBaseName(info.getFileName()) : info.getFileName());
                                else
                                    fileNameList.add(info.getFileName());
                            }
                            log.trace("answerHandler: fileNameList '{}'", fileNameList);
                            // Bytes already in the candidate package, for the size limit below.
                            totalFileSize = processingJournalRepository.getTotalFileSizeByFileName(intId, fileNameList);
                        } catch (Exception e) {
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(String.format("Ошибка при получении информации о ранее" +
                                    " созданном файле ТА ИД=%s. %s", tpkgOutId, e.getMessage()));
                        }
                        for (String fileName : fileNameList) {
                            // This prefix test is case-sensitive, unlike most prefix tests above.
                            if ((dataFileInfo.getFileName().startsWith("UKVBK") && !fileName.startsWith("UKVBK")) ||
                                    (!dataFileInfo.getFileName().startsWith("UKVBK") && fileName.startsWith("UKVBK"))) {
                                tpkgOutId = null;
                                totalFileSize = 0;
                                break;
                            }
                        }
                        // The first suitable package is taken.
                        if (tpkgOutId != null)
                            break;
                    }
                }
                // If this file would push the package past the limit (300 MB is 314572800 bytes),
                // the package is marked FORMED, which the next run sends, and a new package is
                // started.
                if (tpkgOutId != null && (totalFileSize + dataFileInfo.getFileLen()) > batchSendingSizeLimit * 1024L * 1024) {
                    processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.FORMED.getId());
                    tpkgOutId = null;
                    totalFileSize = 0;
                }
                File zipFile = null;
                if (dataFileInfo.isSelected()) {
                    // New package name: FOIV, the upper-case stream id, _1A_, regNom and depNom,
                    // an underscore, 32 hex digits and .zip, giving FOIVMZ_1A_00420000_<32
                    // hex>.zip.
                    if (tpkgOutId == null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("FOIV")
                                .append(dataFileInfo.getItv().getId().toUpperCase())
                                .append("_")
                                .append("1").append("A")
                                .append("_")
                                .append(regNom).append(depNom)
                                .append("_")
                                .append(UUID.randomUUID().toString().replace("-", ""))
                                .append(".zip");
                        tpkgFileName = stringBuilder.toString();
                    }

                    processInfo.setTpkgName(tpkgFileName);
                    if (!createSendUse) {
                        try {
                            zipFile = new File(configService.getPathDir(FoivDir.TEMP).toString(), tpkgFileName);
                            OutputStream outputStream = new FileOutputStream(zipFile.toString());
                            IOUtils.copy(utilityProcessService.makeEnvelope(dataFileInfo), outputStream);
                            outputStream.close();
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    EventName.ENVELOPE_CREATED.getName() + " в ТА " + tpkgFileName,
                                    getClass().getName(), EventStates.EXECUTED);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(e.getMessage());
                        }
                    }
                }
                if (dataFileInfo.isSelected()) {
                    // Package-level sign key for the outgoing direction; ITV_YZ uses the FOIV key
                    // for UKVBK files and the TU key for all others.
                    KeyType signKeyType = itvIn.getSignKey(sysTu, ItvDir.DIR_OUT);
                    if (itvIn == FoivItv.ITV_YZ) {
                        if (dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK"))
                            signKeyType = KeyType.KEYFOIV;
                        else
                            signKeyType = KeyType.KEYTU;
                    }
                    StringBuilder newEncryptedName = new StringBuilder();
                    // TQ ARHNALKO .arj files get an encrypted output name ending .arj.enc.
                    if (itvIn == FoivItv.ITV_TQ && dataFileInfo.getFileName().toUpperCase().startsWith("ARHNALKO") &&
                            FilenameUtils.getExtension(dataFileInfo.getFileName()).equalsIgnoreCase("arj"))
                        newEncryptedName.append(FilenameUtils.removeExtension(dataFileInfo.getFileName())).append(".").
                                append(FilenameUtils.getExtension(dataFileInfo.getFileName())).append(".enc");
                    // Recipients default to the stream list; PSD YZ non-UKVBK files use the VBK
                    // list.
                    List<String> recipientsCertificates = certList != null ? certList : new ArrayList<>();
                    if (sysTu.equals(SystemTu.PSD) && itvIn == FoivItv.ITV_YZ) {
                        if (!dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK"))
                            recipientsCertificates = certVbk;
                    }
                    String keyName = signKeyType == KeyType.KEYFOIV ? signFoiv
                            : signKeyType == KeyType.KEYTU ? signTu : "";
                    TpkgOutFileApiDto tpkgOutFileApiDto = TpkgOutFileApiDto.builder()
                            .dateCreate(dataFileInfo.getFileDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime())
                            .dateReport(LocalDate.now())
                            .formCode(dataFileInfo.getItv().getId().toUpperCase())
                            .guid(itvIn != FoivItv.ITV_TR && !dataFileInfo.isResending() ? dataFileInfo.getFileName() : guid)
                            .filn(depNom)
                            .regn(regNom)
                            .fileName(dataFileInfo.getFileName())
                            .repType("1")
                            .cryptParams(new CryptParams("signatura", keyName,
                                    recipientsCertificates, newEncryptedName.length() > 0 ?
                                    newEncryptedName.toString() : null, true))
                            .stateId(1)
                            .build();
                    // REQFM of FZ, ARHUKDT of TQ and UKVBK of YZ are never encrypted at package
                    // level.
                    boolean encryptOut = itvIn.isEncryptOut(sysTu);
                    if ((itvIn == FoivItv.ITV_FZ && dataFileInfo.getFileName().toUpperCase().startsWith("REQFM")) ||
                            (itvIn == FoivItv.ITV_TQ && dataFileInfo.getFileName().toUpperCase().startsWith("ARHUKDT")) ||
                            (itvIn == FoivItv.ITV_YZ && dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK")))
                        encryptOut = false;
                    // The state id records the requested crypto: 16 for sign and encrypt on TR, CK
                    // and YZ, 19 for sign and encrypt elsewhere, 17 for encrypt only, 18 for sign
                    // only; it stays 1 when signing is off or neither applies.
                    if (signUsedActual) {
                        if (encryptOut && itvIn.isSignOut(sysTu))
                            if (itvIn == FoivItv.ITV_TR || itvIn == FoivItv.ITV_CK || itvIn == FoivItv.ITV_YZ)
                                tpkgOutFileApiDto.setStateId(16);
                            else
                                tpkgOutFileApiDto.setStateId(19);
                        else if (encryptOut)
                            tpkgOutFileApiDto.setStateId(17);
                        else if (itvIn.isSignOut(sysTu))
                            tpkgOutFileApiDto.setStateId(18);
                    }
                    if (createSendUse) {
                        // The queued inner-file orders ride with the package file so the shell
                        // applies them.
                        tpkgOutFileApiDto.setCryptoOrders(cryptoOrders);
                    }
                    // Dispatch method is 1 for DIR, 3 for CAB and 2 otherwise; batch packages get
                    // type 4 and state 0, direct ones type 3 and state 1; CAB goes over the LK out
                    // route with a subject naming branch and stream.
                    TpkgOutApiDto tpkgOutApiDto = TpkgOutApiDto.builder()
                            .dispatchMethodId(commKind.equals(CommKind.DIR) ? 1 : commKind.equals(CommKind.CAB) ? 3 : 2)
                            .typeId(isBatchSending ? 4 : 3)
                            .stateId(isBatchSending ? 0 : 1)
                            .taskId(3)
                            .pluginId(configService.getPluginId())
                            .pluginVer(configService.getPluginVersion())
                            .pcRoute(commKind.equals(CommKind.CAB) ? batchLkRouteOut : dirOut)
                            .msgSubject(commKind.equals(CommKind.CAB) ? String.format("Филиал %s, ИТВ %s", strId, itvIn.getId()) : null)
                            .formCode(dataFileInfo.getItv().getId().toUpperCase())
                            .dateReport(LocalDate.now())
                            .tpkgOutFileApiDtoList(Arrays.asList(tpkgOutFileApiDto))
                            .usersAccess(userList)
                            .fileName(processInfo.getTpkgName())
                            .build();
                    Duration duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
                    log.info(String.format("Время обработки файла %s: {}", dataFileInfo.getFileName()),
                            DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                    start = Instant.now();
                    try {
                        String dataFilePath = dataFileInfo.getFilePath() + File.separator + dataFileInfo.getFileName();
                        // With the integrity check on, every signed non-ZAYAVKA file is tested
                        // with ARJ before sending; any failure becomes CheckArchiveException and
                        // rejects the file.
                        if (archiveIntegrityCheck && (signUsedActual &&
                                !dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA"))) {
                            try {
                                OsUtil.ProcessResult result = OsUtil.runArj(new String[]{"t", dataFilePath});
                                if (result.getExitCode() != 0) {
                                    log.error(String.format("result.exitCode %s result.runError %s result.conOutput %s",
                                            result.getExitCode(), result.getRunError(),
                                            result.getConOutput().stream()
                                                    .collect(Collectors.joining(", "))));
                                    throw new CheckArchiveException(result.getRunError() != null ?
                                            result.getRunError() :
                                            String.format("Код ошибки %s", result.getExitCode()));
                                }
                            } catch (Exception e) {
                                log.error(e.getMessage());
                                throw new CheckArchiveException("Ошибка проверки целостности архива. " + e.getMessage());
                            }
                        }
                        // Batch: the first file creates the package and its CREATED row, later
                        // files are added to it; the file's length is added to the running total.
                        if (isBatchSending) {
                            if (tpkgOutId == null) {
                                tpkgOutId = createTpkgOut(tpkgOutApiDto, dataFilePath, routeTaOut);
                                processingTpkgOutRepository.save(new ProcessingTpkgOut(
                                        tpkgOutId, itvIn.getId(), intId, new Date(), TpkgOutStatus.CREATED.getId(),
                                        tpkgOutApiDto.getFileName()));
                            } else {
                                addInnerFile(tpkgOutId, Arrays.asList(tpkgOutFileApiDto), dataFilePath);
                            }
                            totalFileSize += new File(dataFilePath).length();
                        } else {
                            Integer tpkgId;
                            // The shell's id comes back as text and is parsed as an integer; a
                            // non-numeric answer throws and rejects the file.
                            if (createSendUse)
                                tpkgId = Integer.parseInt(passEnvelopeToShell2(tpkgOutApiDto, dataFilePath, routeTaOut));
                            else
                                tpkgId = Integer.parseInt(passEnvelopeToShell(zipFile.toString(), tpkgOutApiDto, dataFilePath));
                            if (tpkgId != null)
                                processingTpkgOutRepository.save(new ProcessingTpkgOut(
                                        tpkgId, itvIn.getId(), intId, new Date(), TpkgOutStatus.SENT.getId(),
                                        tpkgOutApiDto.getFileName()));
                        }
                        // Batch files are PASSED into a package, direct files SENT; journal rows
                        // also get the package name.
                        ProcessStatus processStatus = isBatchSending ? ProcessStatus.PASSED : ProcessStatus.SENT;
                        processingJournalRepository.updateStatusAndTpkgNameByFileNameAndIntId(journalFileName,
                                intId, processStatus.getId(), new Date(), processStatus.getDesc(),
                                processInfo.getTpkgName());
                        processInfo.setStatus(processStatus.getName());
                        processInfo.setStatusType(processStatus.getType().toString());
                        processInfo.setMessage(processStatus.getDesc());
                        utilityProcessService.refreshMonitor(processInfo);

                        // Registered inner files of MZ, NS, XZ and YZ follow the archive's status.
                        if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_XZ ||
                                itvIn == FoivItv.ITV_YZ) {
                            FileXmlOutProcessStatus fileXmlOutProcessStatus = FileXmlOutProcessStatus.SENT;
                            if (isBatchSending)
                                fileXmlOutProcessStatus = FileXmlOutProcessStatus.PASSED;
                            Date statusDate = new Date();
                            for (String outFileName : outFileProcessList)
                                filesOutRepository.updateStatusByFileName(outFileName, fileXmlOutProcessStatus.getId(), statusDate);
                        }
                        if (isBatchSending) {
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    String.format(EventName.FILE_ADDED.getName(), tpkgFileName),
                                    getClass().getName(), EventStates.EXECUTED);
                        } else {
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    EventName.ANSWER_SENT.getName(), getClass().getName(), EventStates.EXECUTED);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        dataFileInfo.setSelected(false);
                        dataFileInfo.setComment(e.getMessage());
                        // A shell outage keeps the file in place and stops the loop after it.
                        if (e instanceof ServiceUnavailableException) {
                            log.trace("Установка признака-текста системной ошибки");
                            setSystemError.accept(e.getMessage());
                            isSystemError = true;
                        }
                    }

                    if (zipFile != null) {
                        try {
                            Files.delete(zipFile.toPath());
                        } catch (IOException e) {
                            log.error("Не удалось удалить файл: " + e.getMessage());
                        }
                    }

                    duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
                    log.info(String.format("Время отправки/добавления файла %s: {}", dataFileInfo.getFileName()),
                            DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                }
                // Each file gives exactly one statistic: error time, content stats when content
                // signing was used, or size and time.
                long packTime = utilityProcessService.checkNegative(Duration.between(start0, Instant.now())).toMillis();
                if (!dataFileInfo.isSelected()) {
                    addPacketErrorStat.accept(packTime);
                } else {
                    long packSize = dataFileInfo.getFileLen();
                    if (signContUsedActual) {
                        addPacketContentStat.accept(new PacketStat(packTime, packSize, packFileCnt, packFileSize));
                    } else {
                        addPacketStat.accept(packSize, packTime);
                    }
                }

                // A rejected file goes to dirError unless a system error occurred, in which case
                // it stays for the next run. The journal and monitor are set to ERROR with the
                // comment cut to 500 characters, except for a duplicate name, whose error row was
                // already written, and a badly named file, which has no row.
                if (!dataFileInfo.isSelected()) {
                    // A rejected file goes to the error directory unless a shell outage kept it
                    // for the next run.
                    if (!isSystemError)
                        utilityProcessService.moveFile(dataFileInfo, dirError);
                    if (processInfoFlag) {
                        processingJournalRepository.updateStatusByFileNameAndIntId(journalFileName, intId,
                                ProcessStatus.ERROR.getId(), new Date(), utilityProcessService.truncate(dataFileInfo.getComment(), MAX_CHAR));
                        processInfo.setStatus(ProcessStatus.ERROR.getName());
                        processInfo.setStatusType(ProcessStatus.ERROR.getType().toString());
                        processInfo.setMessage(dataFileInfo.getComment());
                        utilityProcessService.refreshMonitor(processInfo);
                    }
                    loggerService.logEvent(dataFileInfo.getActionId(),
                            dataFileInfo.getComment(), getClass().getName(), EventStates.ACTION_ERROR);
                    loggerService.logActionEnd(dataFileInfo.getActionId(), msg, ActionStates.ACTION_ERROR);
                } else {
                    try {
                        // A sent or batched file is removed from the base directory.
                        Files.delete(new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName()).toPath());
                    } catch (IOException e) {
                        log.error("Не удалось удалить файл: " + e.getMessage());
                    }
                    loggerService.logActionEnd(dataFileInfo.getActionId(), msg, ActionStates.EXECUTED);
                }
                // The inner folder is removed whatever the outcome.
                if (innerFolder != null && innerFolder.exists()) {
                    try {
                        FileUtils.deleteDirectory(innerFolder);
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
                detectedFiles.add(dataFileInfo);
                Duration duration = utilityProcessService.checkNegative(Duration.between(start0, Instant.now()));
                log.info(String.format("Общее время обработки и отправки файла %s: {}", dataFileInfo.getFileName()),
                        DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                // Checked after each file, so a stop request or an outage ends the run between
                // files.
                if (!isRunning.get() || isSystemError) {
                    break;
                }
            }
            if (!detectedFiles.isEmpty()) {
                log.info("Поток: {}. Обработано файлов: {}", itvIn, detectedFiles.size());
            }
        } else {
            // ARJ was needed but cannot run: no file is touched and one action error is logged.
            log.error("Запуск архиватора ARJ невозможен");
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, "Запуск архиватора ARJ невозможен",
                    getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
        }
    }

	/**
	 * Поток обработки данных.
	 * 
	 * @param itvIn	Вид информационно-транспортного взаимодействия
	 * @param strId	Идентификатор филиала
	 * @param isRunning	Признак активности потоков
	 * @param setSystemError	Установка текста системной ошибки
	 * @param addPacketErrorStat	Статистика по пакету, не прошедшему обработку
	 * @param addPacketStat	Статистика по пакету, прошедшему обработку
	 * @param addPacketContentStat	Статистика по пакету, прошедшему обработку с наличием содержимого в виде прикладных файлов
	 * @param addNoPacketStat	Статистика по пакету, по которому обработка не проводилась
	 */
	public void requestHandler(FoivItv itvIn, String strId, Supplier<Boolean> isRunning, Consumer<String> setSystemError,
			Consumer<Long> addPacketErrorStat, BiConsumer<Long, Long> addPacketStat, Consumer<PacketStat> addPacketContentStat, Consumer<Long> addNoPacketStat) {

		// Parameters read from the profile; a failed lookup ends the call with one logged action
		// error.
		String regNom, depNom;
		SystemTu sysTu;
		CommKind commKind;
		String dirIn, signFoiv, signTu, routeTaIn, dirTaIn, mailTaIn;
		boolean receiveDir;
		boolean receiveMail;
		
		log.info("requestHandler started: itvIn '{}' strId '{}' signInPackageContentUse '{}' signInPackageUse '{}'", itvIn, strId, signInPackageContentUse, signInPackageUse);
		
		// Доступ к параметрам ИТВ в профиле
		try {
			// Padded to four digits, so 42 becomes 0042, as in package and file names.
			regNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.REGNOM).toString(), 4, '0');
			depNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.DEPNOM).toString(), 4, '0');
			sysTu = profileParService.getBankSysSystemTuPar(strId, BankSysPar.SYSTU);
			commKind = profileParService.getItvKindPar(strId, itvIn, ItvPar.KIND);
			dirIn = profileParService.getCommItvPar(strId, itvIn, ItvDir.DIR_IN);
			signFoiv = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIV);
			signTu = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTU);
			routeTaIn = profileParService.getItvStringPar(strId, itvIn, ItvPar.ROUTETAIN);
			dirTaIn = profileParService.getItvStringPar(strId, itvIn, ItvPar.DIRTAIN);
			mailTaIn = profileParService.getItvStringPar(strId, itvIn, ItvPar.MAILTAIN);
			// Flags for also receiving over the directory and mail channels, besides the stream's
			// own exchange kind.
			receiveDir = profileParService.needReceiveDir(strId, itvIn);
			receiveMail = profileParService.needReceiveMail(strId, itvIn);
			log.trace("requestHandler: receiveDir '{}' receiveMail '{}'", receiveDir, receiveMail);
		} catch (MultiProfileException | MismatchedItvParType e) {
			log.error(e.getMessage());
			String msg = String.format("Поток %s", itvIn.getId());
			Long actionId = loggerService.logActionBegin(PluginActions.FOIV_REQUEST_PROCESS, msg);
			loggerService.logEvent(actionId, String.format("Ошибка при получении значений параметров из профиля. %s", e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
			loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
			return;
		}

		// Целочисленный идентификатор филиала
		Integer intId;
		try {
			// Integer branch id, the key for the package, journal and file queries below.
			intId = utilityProcessService.getIntId(strId);
		} catch (BankIdCheckException e) {
			log.error(e.getMessage());
			String msg = String.format("Поток %s", itvIn.getId());
			Long actionId = loggerService.logActionBegin(PluginActions.FOIV_REQUEST_PROCESS, msg);
			loggerService.logEvent(actionId, String.format("Ошибка получения целочисленного идентификатора филиала по строковому идентификатору. %s", e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
			loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
			return;
		}
		// Package base name pattern: four letters from FOIV in either case, two alphanumerics, _2
		// plus A, K or O, an underscore, eight digits, an underscore and 32 alphanumerics;
		// FOIVMZ_2A_00420000_ followed by 32 such characters passes.
		String maskInfo = "^[FOIVfoiv]{4}[A-Za-z0-9]{2}_2[AKOako]{1}_\\d{8}_[A-Za-z0-9]{32}$";
		// A per-run temp directory with a random 32-character name; packages are downloaded and
		// extracted into it.
		String tempFilePath = configService.getPathDir(FoivDir.TEMP).toString() + File.separator + UUID.randomUUID().toString().replace("-", "");
		
		// Принятые, но еще не обработанные пакеты с ТА
		List<Integer> tpkgIdList;
		if (intId == null) {
			tpkgIdList = processingTpkgInRepository.getTpkgIdList(itvIn.getId(), TpkgInStatus.RECEIVED.getId());
		} else {
			// Packages received earlier but not yet processed, for this stream and branch.
			tpkgIdList = processingTpkgInRepository.getTpkgIdList(itvIn.getId(), TpkgInStatus.RECEIVED.getId(), intId);
		}
		log.debug("requestHandler: tpkgIdList #1 '{}'", tpkgIdList);

		Instant start = Instant.now();
		Duration duration = null;
		
		ReceiveReq receiveReqDir = null;
		ReceiveReq receiveReqMail = null;
		
		// Список пакетов, начат, но не выполнен процесс отложенной полной загрузки асинхронного запроса
		List<Integer> rePolledTpkgIdList = new ArrayList<>();
		
		// Same key form that receiveTA0 stores with each async order: stream, registration number,
		// branch number and receipt key type.
		String orderGroupKey = String.join("_", itvIn.getId(), regNom, depNom, itvIn.getKvitSignKey(sysTu).name());
		// Orders left by earlier runs whose polling gave up before they finished.
		List<ProcessingAsyncOrder> asyncOrderList = processingAsyncOrderRepository.findByGroupKey(orderGroupKey);
		log.trace("requestHandler: orderGroupKey '{}' asyncOrderList '{}'", orderGroupKey, asyncOrderList);
		
		// Выполнение фактического получения результатов выполнения отложенной полной загрузки
		for (ProcessingAsyncOrder asyncOrder : asyncOrderList) {
			Long orderId = asyncOrder.getOrderId();
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JavaTimeModule());
				// States 0 and 1 mean still running, as in the polling loops below; a finished
				// order is deleted and its result's package ids are collected.
				Map<String, Object> asyncOrderMap = checkOrderStatus(orderId);
				log.trace("requestHandler: asyncOrderMap '{}'", asyncOrderMap);
				Integer stateId = (Integer) ((Map<?, ?>) mapper.convertValue(asyncOrderMap.get("orderState"), Map.class)).get("id");
				log.trace("requestHandler: stateId '{}'", stateId);
				if (stateId != 0 && stateId != 1) {
					processingAsyncOrderRepository.deleteByOrderId(orderId);
					Object resultAttr = asyncOrderMap.get("result");
					if (resultAttr != null) {
						String resultJson = resultAttr.toString();
						log.trace("requestHandler: resultJson '{}'", resultJson);
						Result result = mapper.readValue(resultJson, Result.class);
						log.trace("requestHandler: result '{}'", result);
						if (result.getData() != null) {
							// The Result's data is taken as the list of package ids received by
							// that order.
							rePolledTpkgIdList.addAll((List<Integer>) result.getData());
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		if (!rePolledTpkgIdList.isEmpty()) {
			// Ids from finished orders are saved as RECEIVED and added to this run's list.
			saveTpkgInIdInDb(rePolledTpkgIdList, intId, itvIn.getId(), commKind);
		}
		if (!rePolledTpkgIdList.isEmpty()) {
			tpkgIdList.addAll(rePolledTpkgIdList);
		}
		log.debug("requestHandler: tpkgIdList '{}'", tpkgIdList);
		
		// Проверка наличия неисполненных запросов для загрузки ТА по заданной группе
		String groupKey = String.join("_", regNom, depNom, itvIn.getKvitSignKey(sysTu).name());
		boolean asyncOrderIdListIsEmpty = true;
		if (unexecutedRequestReceivingCheck) {
			asyncOrderIdListIsEmpty = !processingAsyncOrderRepository.existsByGroupKeyLike("%" + groupKey);
			log.info("requestHandler: groupKey '{}' asyncOrderIdListIsEmpty '{}'", groupKey, asyncOrderIdListIsEmpty);
		}

		// New packages are requested only when none are waiting and, with the check on, no order
		// is still pending.
		if (tpkgIdList.isEmpty() && asyncOrderIdListIsEmpty) {
			start = Instant.now();
			
			ReceiveReq receiveReq = new ReceiveReq(regNom, depNom, sysTu, commKind, dirIn, signFoiv, signTu, null);
	
			if (receiveDir) {
				// Если форма обмена ИТВ не каталог, параметры выбираются из параметров ИТВ «Каталог»
				if (!commKind.equals(CommKind.DIR)) {
					// When the stream's own kind is not DIR, a second request uses the directory
					// channel's route.
					receiveReqDir = new ReceiveReq(regNom, depNom, sysTu, CommKind.DIR, dirTaIn, signFoiv, signTu, null);
				}
			}
	
			if (receiveMail) {
				// Еcли форма обмена ИТВ не внешняя почта, параметры выбираются из параметров ИТВ «Внешняя почта»
				if (!commKind.equals(CommKind.MAIL)) {
					// When the stream's own kind is not MAIL, a third request uses the mail
					// channel's route.
					receiveReqMail = new ReceiveReq(regNom, depNom, sysTu, CommKind.MAIL, mailTaIn, signFoiv, signTu, null);
				}
			}
			
			List<Integer> tpkgIdList1 = new ArrayList<Integer>();
			List<Integer> tpkgIdList2 = new ArrayList<Integer>();
			List<Integer> tpkgIdList3 = new ArrayList<Integer>();
			
			// Загрузка ТА
			try {
				// Используется буферизация промежуточных результатов запроса на загрузку ТА для последующей загрузки
				boolean isRequestResultBuffering = requestResultBufferingUse;
				boolean isCab = commKind.equals(CommKind.CAB);
				
				// Without buffering or CAB, each type is requested on its own; with either, one
				// request covers A, K and O for all processable streams of the branch.
				if (!isRequestResultBuffering && !isCab) {	
					tpkgIdList = receiveTA(itvIn, strId, Arrays.asList("A"), receiveReq, routeTaIn, isRunning);
				} else {
					tpkgIdList = receiveTA(itvIn, strId, TA_TYPE_LIST, receiveReq, routeTaIn, isRunning);
				}
				// Ids are saved as soon as each request returns, so a later failure here still
				// leaves them RECEIVED for the next run.
				saveTpkgInIdInDb(tpkgIdList, intId, itvIn.getId(), commKind);
				
				if (receiveReqDir != null) {
					tpkgIdList1.addAll(receiveTA(itvIn, strId, Arrays.asList("A"), receiveReqDir, routeTaIn, isRunning));
				}
				if (receiveReqMail != null) {
					tpkgIdList1.addAll(receiveTA(itvIn, strId, Arrays.asList("A"), receiveReqMail, routeTaIn, isRunning));
				}
				saveTpkgInIdInDb(tpkgIdList1, intId, itvIn.getId(), commKind);
				
				// Загрузка ТА типа K (при буферизации или кабинете основной запрос их уже включает)
				if (!isRequestResultBuffering && !isCab) {
					tpkgIdList2 = receiveTA(itvIn, strId, Arrays.asList("K"), receiveReq, routeTaIn, isRunning);
				}
				if (receiveReqDir != null) {
					tpkgIdList2.addAll(receiveTA(itvIn, strId, Arrays.asList("K"), receiveReqDir, routeTaIn, isRunning));
				}
				if (receiveReqMail != null) {
					tpkgIdList2.addAll(receiveTA(itvIn, strId, Arrays.asList("K"), receiveReqMail, routeTaIn, isRunning));
				}
				saveTpkgInIdInDb(tpkgIdList2, intId, itvIn.getId(), commKind);
				
				// Для ИТВ XZ дополнительно загружаются ТА типа O
				if (itvIn == FoivItv.ITV_XZ) {
					// Type O is only requested for ITV_XZ.
					if (!isRequestResultBuffering && !isCab) {
						tpkgIdList3 = receiveTA(itvIn, strId, Arrays.asList("O"), receiveReq, routeTaIn, isRunning);
					}
					if (receiveReqDir != null) {
						tpkgIdList3.addAll(receiveTA(itvIn, strId, Arrays.asList("O"), receiveReqDir, routeTaIn, isRunning));
					}
					if (receiveReqMail != null) {
						tpkgIdList3.addAll(receiveTA(itvIn, strId, Arrays.asList("O"), receiveReqMail, routeTaIn, isRunning));
					}
					saveTpkgInIdInDb(tpkgIdList3, intId, itvIn.getId(), commKind);
				}
			} catch (Exception e) {
				// Any receive failure ends this call; ids already saved stay RECEIVED, and
				// unfinished orders stay in the order table.
				log.error(e.getMessage());
				String msg = String.format("Поток %s", itvIn.getId());
				Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_RECEIVE, msg);
				loggerService.logEvent(actionId, String.format("Ошибка при попытке получения файлов ТА. %s", e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
				loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
				if (e instanceof ServiceUnavailableException) {
					log.trace("Установка признака-текста системной ошибки");
					setSystemError.accept(e.getMessage());
				} else if (e instanceof ProcessStopException) {
					log.trace("requestHandler: process stopped, unexecuted async orders remain in DB");
				}
				return;
			}
	
			duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
			log.info("Время приема файлов: {}", DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
			
			// All received ids are merged into one list for processing.
			tpkgIdList.addAll(tpkgIdList1);
			tpkgIdList.addAll(tpkgIdList2);
			tpkgIdList.addAll(tpkgIdList3);
			log.trace("requestHandler: tpkgIdList #2 '{}'", tpkgIdList);
		}
		
		int packFileCnt;
		long packFileSize;
		long packSize;
		long packTime;
		// No packages: the time spent receiving, or since start, is reported as a no-packet
		// statistic.
		if (tpkgIdList.isEmpty()) {
			if(duration == null) {
				duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
			}
			// Отображение статистики по пакету, по которому обработка не проводилась
			addNoPacketStat.accept(duration.toMillis());
			return;
		}
		
		// Contact data for confirmations, filled only for MZ with confirmations on.
		User user = new User();
		
		boolean signUsed, signContUsed;
		String certString;
		List<String> certList;
		String dirBase, dirError;
		String bik;
		boolean ackUsed;
		
		try {
			// Признак использования электронной подписи информационных сообщений
			signUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.SIGNUSED);
			signContUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.SIGNCONTUSED);
			certString = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTLIST);
			certList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTLIST, ";", true);
			dirError = profileParService.getItvAfSubDir(strId, itvIn, ItvDir.DIR_IN, ItvSubDir.DIR_ERROR);
			bik = profileParService.getBankStringPar(strId, BankPar.BIK);
			ackUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.ACKUSED);
			dirBase = profileParService.getItvAfSubDir(strId, itvIn, ItvDir.DIR_IN, ItvSubDir.DIR_BASE);
			
			// Данные о пользователе для подтверждений (только для ИТВ МЗ)
			if (itvIn == FoivItv.ITV_MZ && ackUsed) {
				// ACKUSERINFO holds phone;position;name; missing parts become empty strings.
				List<String> ackUserInfo = profileParService.getItvListStringPar(strId, itvIn, ItvPar.ACKUSERINFO, ";", true);
				if (ackUserInfo != null) {
					user.setPhone(ackUserInfo.isEmpty() ? "" : ackUserInfo.get(0));
					user.setPosition(ackUserInfo.size() < 2 ? "" : ackUserInfo.get(1));
					user.setName(ackUserInfo.size() < 3 ? "" : ackUserInfo.get(2));
				}
			}
		} catch (MultiProfileException | MismatchedItvParType e) {
			log.error(e.getMessage());
			String msg = String.format("Поток %s", itvIn.getId());
			Long actionId = loggerService.logActionBegin(PluginActions.FOIV_REQUEST_PROCESS, msg);
			loggerService.logEvent(actionId, String.format("Ошибка при получении значений параметров из профиля. %s", e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
			loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
			return;
		}
		
		boolean isSystemError = false;
		for (Integer tpkgId : tpkgIdList) {
			// Ids gathered across streams are filtered to those whose stored stream matches this
			// one.
			if (!(itvIn.getId().equalsIgnoreCase(processingTpkgInRepository.getItvIdByTpkgId(tpkgId)))) {
				continue;
			}
			// Пакет помечается как обрабатываемый
			processingTpkgInRepository.updateTpkgStatus(tpkgId, TpkgInStatus.PROCESSED.getId());

			List<String> entryList = new ArrayList<String>();
			List<FileInfo> fileInfoList1 = new ArrayList<FileInfo>();
			
			// Скачивание файла ТА
			ResponseEntity<Resource> resource;
			try {
				// A thrown error or a null result puts the package back to RECEIVED and moves on.
				resource = downloadTA(tpkgId);
			} catch (Exception e) {
				log.error(e.getMessage());
				String msg = String.format("Поток %s", itvIn.getId());
				Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_RECEIVE, msg);
				loggerService.logEvent(actionId, String.format("Ошибка при попытке загрузки файла ТА (ИД = %s). %s", tpkgId, e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
				loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
				// Изменение статуса отработанного пакета
				processingTpkgInRepository.updateTpkgStatus(tpkgId, TpkgInStatus.RECEIVED.getId());
				continue;
			}
			if (resource == null) {
				String msg = String.format("Поток %s", itvIn.getId());
				Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_RECEIVE, msg);
				loggerService.logEvent(actionId, String.format("Ошибка при загрузке файла ТА (ИД = %s): оболочка вернула пустой или ошибочный ответ", tpkgId), this.getClass().getName(), EventStates.ACTION_ERROR);
				loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
				// Изменение статуса отработанного пакета
				processingTpkgInRepository.updateTpkgStatus(tpkgId, TpkgInStatus.RECEIVED.getId());
				continue;
			}
			log.trace("requestHandler: tpkgFileName '{}'", resource.getHeaders().getContentDisposition().getFilename());
			// The name from the Content-Disposition header is stored with the package.
			processingTpkgInRepository.updateTpkgName(tpkgId, resource.getHeaders().getContentDisposition().getFilename());
			
			start = Instant.now();
			
			File uploadedFile = new File(tempFilePath, resource.getHeaders().getContentDisposition().getFilename());
			
			try {
				// Resolves the header's file name against the temp directory and refuses a name
				// that points outside it or at the directory itself, such as ../x.zip.
				Path tempDirPath = Paths.get(tempFilePath).toAbsolutePath().normalize();
				Path uploadedFilePath = uploadedFile.toPath().toAbsolutePath().normalize();
				if (!uploadedFilePath.startsWith(tempDirPath) || uploadedFilePath.equals(tempDirPath)) {
					throw new IOException(String.format("Имя файла ТА %s указывает за пределы временного каталога",
							resource.getHeaders().getContentDisposition().getFilename()));
				}
				// Writes the response body to the temp directory; a failure puts the package back
				// to RECEIVED.
				FileUtils.copyInputStreamToFile(resource.getBody().getInputStream(), uploadedFile);
			} catch (IOException e) {
				log.error("Ошибка при сохранении файла ТА во временный каталог. " + e.getMessage());
				String msg = String.format("Поток %s", itvIn.getId());
				Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_RECEIVE, msg);
				loggerService.logEvent(actionId, String.format("Ошибка при сохранении файла ТА (ИД = %s) во временный каталог. %s", tpkgId, e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
				loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
				// Изменение статуса отработанного пакета
				processingTpkgInRepository.updateTpkgStatus(tpkgId, TpkgInStatus.RECEIVED.getId());
				continue;
			}
			
			// Describes the downloaded package, marked selected until a check fails.
			DataFileInfo tpkgFileInfo = DataFileInfo.builder().itv(itvIn).itvId(itvIn.getId()).fileType(FileUtil.getFileExtUpper(uploadedFile.getName()))
					.fileName(uploadedFile.getName()).filePath(tempFilePath).fileLen(uploadedFile.length())
					.fileDate(new Date(uploadedFile.lastModified())).selected(true).build();
			log.trace("requestHandler: tpkgFileInfo '{}'", tpkgFileInfo);

			String msg = String.format("Поток %s\n%s", tpkgFileInfo.getItv().getId(), tpkgFileInfo.getFileName());
			// Opens one action per package; each data file's events go to this id.
			tpkgFileInfo.setActionId(loggerService.logActionBegin(PluginActions.FOIV_REQUEST_PROCESS, msg));
			
			loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.FILE_DOWNLOADED.getName(), this.getClass().getName(), EventStates.EXECUTED);
			
			// Проверка наименования транспортного пакета
			String fileName = tpkgFileInfo.getFileName().split("\\.")[0];
			if (!Pattern.matches(maskInfo, fileName)) {
				tpkgFileInfo.setSelected(false);
				tpkgFileInfo.setComment("Некорректная структура наименования файла ТА");
				utilityProcessService.moveFile(tpkgFileInfo, dirError);
			} else {
				loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.FILE_ACCEPTED.getName(), this.getClass().getName(), EventStates.EXECUTED);
			}
	
			// Обработка пакетов ЭС на вход ИТВ
			if (tpkgFileInfo.isSelected()) {
				// Проверка типа файла по имени 
				if (resource.getHeaders().getContentDisposition().getFilename().toUpperCase().contains("FOIV" + itvIn.getId().toUpperCase())) {
					// Извлечение файлов из транспортного контейнера
					try {
						// CK packages are unzipped from the response stream by extension; others
						// are extracted from the saved file with the archive service.
						if (itvIn == FoivItv.ITV_CK) {
							// Распаковка транспортных архивов ИТВ CK
							entryList = utilityProcessService.extractZip(resource.getBody().getInputStream(), tempFilePath, FileUtil.getFileExtUpper(resource.getHeaders().getContentDisposition().getFilename()));
						} else {
							// Распаковка всех остальных транспортных архивов
							fileInfoList1 = sevenZipArchiveService.extractFiles(uploadedFile, Paths.get(tempFilePath));
							for (FileInfo fileInfo : fileInfoList1) {
								entryList.add(fileInfo.getFileName());
							}
						}
						log.trace("requestHandler: entryList '{}' fileInfoList1 '{}'", entryList, fileInfoList1);
						try {
							// The downloaded package is removed once extracted.
							Files.delete(uploadedFile.toPath());
						} catch (IOException e) {
							log.error("Не удалось удалить файл: " + e.getMessage());
						}
					} catch (Exception e) {
						String errMsg = String.format("Ошибка извлечения файлов из ТА. %s", e.getMessage());
						log.error(errMsg);
						tpkgFileInfo.setSelected(false);
						tpkgFileInfo.setComment(errMsg);
						// Перемещение файла трансп. пакета из временного каталога в каталог ошибок
						utilityProcessService.moveFile(tpkgFileInfo, dirError);
					}
					
					// Each extracted entry is processed as a data file with its own GUID, journal
					// row and statistics.
					for (String name : entryList) {
						packFileCnt = 0;
						packFileSize = 0;
						
						Instant start0 = Instant.now();
						
						String processResultInfo = null;
						
						String newDataFileName = null;
						
						loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.FILE_UNZIPPED.getName() + " " + name, this.getClass().getName(), EventStates.EXECUTED);
						String guid = UUID.randomUUID().toString().replace("-", "");
						File dataFile = new File(tempFilePath, name);

						// Type is the first three characters of the upper-cased extension;
						// selected and ok start true.
						DataFileInfo dataFileInfo = DataFileInfo.builder()
							.itv(itvIn)
							.itvId(itvIn.getId())
							.filePath(dataFile.getParent())
							.fileType(StringUtils.left(FileUtil.getFileExtUpper(name), 3))
							.fileName(name)
							.fileLen(dataFile.length())
							.fileDate(new Date(dataFile.lastModified()))
							.selected(true)
							.ok(true)
							.build();
						
						// Запись в мониторинг
						List<ProcessingJournal> processingJournal = new ArrayList<ProcessingJournal>();
						boolean processInfoFlag = true;
						ProcessingJournal processingJournalEntity;
						ProcessInfo processInfo;
						if (!processingJournal.isEmpty()) {
							dataFileInfo.setSelected(false);
							dataFileInfo.setComment("Нарушена уникальность имени файла");
							processingJournal = processingJournalRepository.findByFileNameAndIntIdAndDirectionId(
									StringUtils.substringBefore(name, ".") + "%", intId, Direction.IN.getId());
							StringBuilder newFileName = new StringBuilder();
							newFileName.append(StringUtils.substringBefore(name, ".")).append("-")
								.append(processingJournal.size()).append(".").append(StringUtils.substringAfter(name, "."));
							processingJournalEntity = new ProcessingJournal(newFileName.toString(),
									dataFileInfo.getFileType(),
									dataFileInfo.getFileLen(),
									dataFileInfo.getFileDate(), dataFileInfo.getItvId(),
									Direction.IN.getId(), ProcessStatus.ERROR.getId(), new Date(),
									dataFileInfo.getComment(), tpkgFileInfo.getFileName(), intId, null, null);
							processService.updateProcessStatus(processingJournalEntity, tpkgId);
							processInfo = ProcessInfo.builder().guid(guid).itvId(itvIn.getId()).fileName(newFileName.toString())
									.status(ProcessStatus.ERROR.getName()).statusType(ProcessStatus.ERROR.getType().toString())
									.message(dataFileInfo.getComment()).tpkgName(tpkgFileInfo.getFileName()).strId(strId)
									.directionId(Direction.IN.getId()).build();
							utilityProcessService.refreshMonitor(processInfo);
							processInfoFlag = false;
						} else {
							// New incoming journal row with the package name and monitor entry in
							// state NEW.
							processInfo = ProcessInfo.builder().guid(guid).itvId(itvIn.getId())
									.fileName(newDataFileName != null ? newDataFileName : name)
									.status(ProcessStatus.NEW.getName()).statusType(ProcessStatus.NEW.getType().toString())
									.message(ProcessStatus.NEW.getDesc()).tpkgName(tpkgFileInfo.getFileName()).strId(strId)
									.directionId(Direction.IN.getId()).build();
							processingJournalEntity = new ProcessingJournal(processInfo.getFileName(),
									dataFileInfo.getFileType(),
									dataFileInfo.getFileLen(), dataFileInfo.getFileDate(), dataFileInfo.getItvId(),
									Direction.IN.getId(), ProcessStatus.NEW.getId(), new Date(),
									ProcessStatus.NEW.getDesc(), tpkgFileInfo.getFileName(), intId, null, null);
							processingJournalRepository.save(processingJournalEntity);
							utilityProcessService.refreshMonitor(processInfo);
						}
						
						// ARJ or ENC files, and any XZ file, must match the stream's incoming
						// mask.
						if (dataFileInfo.isSelected()
								&& (dataFileInfo.getFileType().equals("ARJ") || dataFileInfo.getFileType().equals("ENC")
										|| (tpkgFileInfo.getItv() == FoivItv.ITV_XZ))
								&& !(utilityProcessService.isNameMatches(dataFileInfo.getFileName(), dataFileInfo.getItv().getMaskIn()))) {
							log.error(String.format("Имя файла %s не соответствует шаблону %s",
									dataFileInfo.getFileName().split("\\.")[0], dataFileInfo.getItv().getMaskIn()));
							dataFileInfo.setSelected(false);
							dataFileInfo.setComment("Некорректная структура наименования файла");
						}
						
						// Проверка формата наименования файла ЭС
						if (dataFileInfo.isSelected() && (tpkgFileInfo.getItv() == FoivItv.ITV_GZ || tpkgFileInfo.getItv() == FoivItv.ITV_MZ
								|| tpkgFileInfo.getItv() == FoivItv.ITV_NS || tpkgFileInfo.getItv() == FoivItv.ITV_FZ
								|| tpkgFileInfo.getItv() == FoivItv.ITV_PZ || tpkgFileInfo.getItv() == FoivItv.ITV_TQ
								|| tpkgFileInfo.getItv() == FoivItv.ITV_SZ || tpkgFileInfo.getItv() == FoivItv.ITV_XZ
								|| tpkgFileInfo.getItv() == FoivItv.ITV_YZ || tpkgFileInfo.getItv() == FoivItv.ITV_TZ
								|| tpkgFileInfo.getItv() == FoivItv.ITV_WZ || tpkgFileInfo.getItv() == FoivItv.ITV_2Z)
								&& (dataFileInfo.getFileType().equals("ARJ") || dataFileInfo.getFileType().equals("ENC")
										||(tpkgFileInfo.getItv() == FoivItv.ITV_XZ) && !dataFileInfo.getFileName().toUpperCase().startsWith("UVTU"))
								&& dataFileInfo.isSelected()) {
							// The listed streams check ARJ, ENC and non-UVTU XZ names against the
							// profile; null means the name passed.
							String result = checkFileName(dataFileInfo, Direction.IN, new CheckReq(regNom, depNom, sysTu, bik));
							if (result != null) {
								dataFileInfo.setSelected(false);
								// Фактически - ошибка при обработке файла
								dataFileInfo.setComment(result);
							} else {
								processingJournalRepository.updateStatusByFileNameAndIntId(processInfo.getFileName(), intId,
										ProcessStatus.CONTROLED.getId(), new Date(), ProcessStatus.CONTROLED.getDesc());
								processInfo.setStatus(ProcessStatus.CONTROLED.getName());
								processInfo.setStatusType(ProcessStatus.CONTROLED.getType().toString());
								processInfo.setMessage(ProcessStatus.CONTROLED.getDesc());
								// Отображение процесса обработки в webflux-сервисе мониторинга
								utilityProcessService.refreshMonitor(processInfo);
								
								loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.FILENAME_CHECKED.getName(), this.getClass().getName(), EventStates.EXECUTED);
							}
						}
						
						// Определение результатов обработки транспортного пакета
						if (dataFileInfo.isSelected()) {
							ObjectMapper mapper = new ObjectMapper();
							mapper.registerModule(new JavaTimeModule());
							try {
								// The shell's DTOs arrive as generic maps; Gson writes them to
								// JSON and Jackson reads them back as typed objects.
								List<TpkgInApiDto> tpkgInApiDtoList = mapper.readValue(new Gson().toJson(getProcessResult(tpkgId)),
										new TypeReference<List<TpkgInApiDto>>() {
										});
								if (!tpkgInApiDtoList.isEmpty() && !tpkgInApiDtoList.get(0).getTpkgInFileApiDtoList().isEmpty()) {
									Integer stateId = null;
									for (TpkgInFileApiDto tpkgInFileApiDto : tpkgInApiDtoList.get(0).getTpkgInFileApiDtoList()) {
										// The last entry with this name wins; state 1 or 4 rejects
										// the file with the shell's result text.
										if (tpkgInFileApiDto.getFileName().equalsIgnoreCase(name)) {
											stateId = tpkgInFileApiDto.getStateId();
											processResultInfo = tpkgInFileApiDto.getResult();
										}
									}
									// Ошибка или отказ в обработке
									if (stateId != null && (stateId == 1 || stateId == 4)) {
										log.error(processResultInfo);
										dataFileInfo.setSelected(false);
										dataFileInfo.setComment(processResultInfo);
									}
								} else {
									String errMsg = String
											.format("Не удалось получить результат обработки ТА (ИД = %s)", tpkgId);
									log.error(errMsg);
									dataFileInfo.setSelected(false);
									dataFileInfo.setComment(errMsg);
								}
							} catch (Exception e) {
								log.error(e.getMessage());
								dataFileInfo.setSelected(false);
								dataFileInfo.setComment("Ошибка при получении результата обработки ТА. " + e.getMessage());
							}
						}
						
						File innerFolder = null;
						
						// Криптообработка пакетов ЭС
						if (dataFileInfo.isSelected() && signUsed && (signInPackageUse || itvIn == FoivItv.ITV_MZ 
								|| itvIn == FoivItv.ITV_NS
								|| itvIn == FoivItv.ITV_XZ 
								|| itvIn == FoivItv.ITV_YZ)
								&& (itvIn.isEncryptIn(sysTu) || itvIn.isSignIn(sysTu) 
								|| itvIn.getKvitSignKey(sysTu) != null)) {
							// Entered when signing is on, the stream signs inside packages or is
							// MZ, NS, XZ or YZ, and some package-level crypto applies.
							List<FileInfo> fileInfoList = new ArrayList<>();
							Path innerFilePath = Paths.get(tempFilePath + File.separator + FilenameUtils.removeExtension(dataFileInfo.getFileName()));
							log.trace("requestHandler: innerFilePath '{}'", innerFilePath);
							innerFolder = new File(innerFilePath.toString());
							if (!innerFolder.exists()) {
								// Создание папки для извлечения содержимого архива ЭС
								if (!innerFolder.mkdir()) {
									log.error(String.format("Не удалось создать каталог %s", innerFolder.toString()));
								}
							}
						
							// Снятие КА с АФ для пакетов ПЗ
							if (itvIn == FoivItv.ITV_PZ && dataFileInfo.getFileType().equalsIgnoreCase("ARJ")) {
								// PZ ARJ files have their signature removed with the package-level
								// key for the incoming direction.
								log.trace("requestHandler: Снятие КА с АФ ФОИВ...");
								
								try {
									KeyType fileSignKeyType = itvIn.getSignKey(sysTu, ItvDir.DIR_IN);
									byte[] unsignFile = unsignFile(dataFile.toString(), 
											(fileSignKeyType == KeyType.KEYTU) ? signTu : signFoiv);
									try (FileOutputStream fos = new FileOutputStream(dataFile.toString())) {
										fos.write(unsignFile);
									}
								} catch (Exception e) {
									log.error(e.getMessage());
									dataFileInfo.setSelected(false);
									dataFileInfo.setComment(e.getMessage());
									if (e instanceof ServiceUnavailableException) {
										log.trace("Установка признака-текста системной ошибки для ИД упаковки {}", tpkgId);
										setSystemError.accept(e.getMessage());
										isSystemError = true;
									}
								}
								
							}
						
							// Расшифрование АФ ФОИВ
							if (dataFileInfo.isSelected()
								&& (itvIn == FoivItv.ITV_CK 
								&& ((FilenameUtils.getExtension(dataFileInfo.getFileName()).equalsIgnoreCase("IES1") || dataFileInfo.getFileType().equalsIgnoreCase("TXT")) 
										&& sysTu.equals(SystemTu.PSD)
									|| (dataFileInfo.getFileType().equalsIgnoreCase("XML") && !dataFileInfo.getFileName().toUpperCase().startsWith("UVTU")))
								|| itvIn != FoivItv.ITV_CK && dataFileInfo.getFileType().equalsIgnoreCase("ARJ")
									&& itvIn.isEncryptIn(sysTu))) {
								
								// CK decrypts IES1 or TXT files on PSD and non-UVTU XML files;
								// other streams decrypt ARJ files when they encrypt incoming data.
								log.trace("requestHandler: Расшифрование пакетов ФОИВ... SYSTU '{}'", sysTu);
									
								try {
									KeyType fileEncryptKeyType = itvIn.getEncryptKey(sysTu, ItvDir.DIR_IN);
									byte[] decryptFile = decryptFile(dataFile.toString(),
											(fileEncryptKeyType == KeyType.KEYFOIV) ? signFoiv
													: (fileEncryptKeyType == KeyType.KEYTU) ? signTu : "",
											certString, true);
									try (FileOutputStream fos = new FileOutputStream(dataFile.toString())) {
										fos.write(decryptFile);
									}
								} catch (Exception e) {
									log.error(e.getMessage());
									dataFileInfo.setSelected(false);
									dataFileInfo.setComment(e.getMessage());
									if (e instanceof ServiceUnavailableException) {
										log.trace("Установка признака-текста системной ошибки для ИД упаковки {}", tpkgId);
										setSystemError.accept(e.getMessage());
										isSystemError = true;
									}
								}
							}
							
							// Снятие КА с АФ ФОИВ или ТУ-ЕППВ (квитанции)
							if (dataFileInfo.isSelected()
								&& !(itvIn == FoivItv.ITV_PZ && dataFileInfo.getFileType().equalsIgnoreCase("ARJ"))) {
								// CK IES1 files and non-ARJ files of other streams are receipts
								// and use the receipt key; the rest use the incoming package sign
								// key.
								KeyType fileSignKeyType;
								if ((itvIn == FoivItv.ITV_CK && dataFileInfo.getFileType().equalsIgnoreCase("IES1")) ||
										(itvIn != FoivItv.ITV_CK && !dataFileInfo.getFileType().equalsIgnoreCase("ARJ"))) {
									fileSignKeyType = itvIn.getKvitSignKey(sysTu);
								} else {
									fileSignKeyType = itvIn.getSignKey(sysTu, ItvDir.DIR_IN);
								}
								// Для PSD по ИТВ NS файлы, начинающиеся с AFT_TU, подписаны ключом ТУ
								if (sysTu.equals(SystemTu.PSD) 
										&& itvIn == FoivItv.ITV_NS
										&& dataFileInfo.getFileName().toUpperCase().startsWith("AFT_TU")) {
									// On PSD, NS files starting AFT_TU are signed with the TU key.
									fileSignKeyType = KeyType.KEYTU;
								}
								String keyName = null;
								if (fileSignKeyType != null) {
									log.trace("requestHandler: Снятие КА с АФ ФОИВ (квитанции)...");
									
									try {
										// Signature is removed and the file is overwritten with
										// the bare content.
										byte[] unsignFile = unsignFile(dataFile.toString(), 
												(keyName != null) ? keyName : (fileSignKeyType == KeyType.KEYTU) ? signTu : signFoiv);
										try (FileOutputStream fos = new FileOutputStream(dataFile.toString())) {
											fos.write(unsignFile);
										}
									} catch (Exception e) {
										log.error(e.getMessage());
										dataFileInfo.setSelected(false);
										dataFileInfo.setComment(e.getMessage());
										if (e instanceof ServiceUnavailableException) {
											log.trace("Установка признака-текста системной ошибки для ИД упаковки {}", tpkgId);
											setSystemError.accept(e.getMessage());
											isSystemError = true;
										}
									}
								}
							}
	
							// Восстановление даты и времени АФ после криптоопераций
							if (!(new File(dataFile.toString()).setLastModified(dataFileInfo.getFileDate().getTime()))) {
								log.error(String.format("Не удалось восстановить дату и время АФ ФОИВ %s после выполнения криптоопераций", dataFileInfo.getFileName()));
							}

							// ARJ files, and XZ files starting UVOS, are archives of messages;
							// their entries are checked and processed below.
							if (dataFileInfo.getFileType().equalsIgnoreCase("ARJ") 
								|| (itvIn == FoivItv.ITV_XZ) && name.toUpperCase().startsWith("UVOS")) {
								// Обработки эл. сообщения типа ARJ на вход (архив),
								// состоящий из эл. сообщения(-ий) на вход (как правило, XML)
								
								// Автоматическое формирование подтверждений на АФ
								if (dataFileInfo.isSelected() && (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS) && ackUsed) {
									// Confirmation for the whole archive, for MZ and NS when
									// confirmations are on.
									log.trace("requestHandler: Автоматическое формирование подтверждений на АФ (потоки MZ и NS)...");
									
									// Папка для подтверждений, создается в корневом каталоге потока с префиксом "Confirm_"
									Path confirmFilePath = Paths
											.get(dirBase + File.separator + "Confirm_" + FilenameUtils.removeExtension(dataFileInfo.getFileName()));
									
									File confirmFolder = new File(confirmFilePath.toString());
									if (!confirmFolder.exists()) {
										// Создание папки для подтверждений
										if (!confirmFolder.mkdir()) {
											log.error(String.format("Не удалось создать каталог %s", confirmFolder.toString()));
										}
									}
									// Check code 01, type PB1 for MZ and PT1 for NS, with the
									// contact data read from the profile.
									ConfirmInfo confirmInfo = ConfirmInfo.builder()
											.ptType(itvIn == FoivItv.ITV_MZ ? "PB1" : "PT1")
											.ptPath(confirmFilePath.toString())
											.fileName(dataFileInfo.getFileName())
											.checkCode("01")
											.desc(null)
											.phone(user.getPhone())
											.position(user.getPosition())
											.fio(user.getName())
											.ffff(null)
											.build();
									try {
										xmlProcessService.createXmlDocument(confirmInfo);
									} catch (Exception e) {
										log.error("requestHandler: {}", e.getMessage());
									}
								}
								
								// Получение списка файлов в составе АФ
								if (dataFileInfo.isSelected()) {
									// XZ takes the entries already extracted from the package
									// whose names start with this file's name; other streams list
									// the archive.
									if (itvIn == FoivItv.ITV_XZ) {
										for (FileInfo fileInfo : fileInfoList1) {
											if (fileInfo.getFileName().startsWith(name)) {
												fileInfoList.add(fileInfo);
											}
										}
									} else {
										try {
											fileInfoList = sevenZipArchiveService.getArchFileList(dataFile);
										} catch (Exception e) {
											log.error(e.getMessage());
											dataFileInfo.setSelected(false);
											dataFileInfo.setComment("Ошибка при получении списка файлов ЭС в составе АФ. " + e.getMessage());
										}
									}
								}
								
								List<DataFileInfo> innerFileInfoList = new ArrayList<DataFileInfo>();
								for (FileInfo fileInfo : fileInfoList) {
									DataFileInfo innerFileInfo = DataFileInfo.builder().itv(itvIn).itvId(itvIn.getId())
											.fileName(fileInfo.getFileName()).filePath(fileInfo.getFilePath())
											.fileLen(fileInfo.getFileLen()).fileDate(fileInfo.getFileDate()).selected(true)
											.build();
									innerFileInfoList.add(innerFileInfo);
								}
								log.trace("requestHandler: innerFileInfoList '{}'", new Gson().toJson(innerFileInfoList));
								
								// An empty listing is treated as an archive that could not be
								// opened.
								if (dataFileInfo.isSelected() && fileInfoList.isEmpty()) {
									dataFileInfo.setSelected(false);
									dataFileInfo.setComment(String.format("Ошибка обработки ЭС. Не удалось открыть архив %s", dataFileInfo.getFileName()));
								}
								
								// Проверка соответствия структуры наименований ЭС в составе пакета
								List<String> prefixXmlInList = new ArrayList<String>(Arrays.asList(dataFileInfo.getItv().getPrefixXmlIn().split(",")));
								List<String> prefixKvitList = new ArrayList<String>(Arrays.asList(dataFileInfo.getItv().getPrefixKvit().split(",")));
								
								// Проверка файлов в составе АФ
								if (dataFileInfo.isSelected()) {
									// Each entry must start with an incoming XML or receipt
									// prefix; an XML entry's base name must also match the
									// stream's incoming XML mask.
									List<String> allPrefixList = new ArrayList<String>(prefixXmlInList);
									allPrefixList.addAll(prefixKvitList);
									for (DataFileInfo innerFileInfo : innerFileInfoList) {
										packFileCnt++;
										packFileSize += innerFileInfo.getFileLen();
										if (!utilityProcessService.startsWith(innerFileInfo.getFileName(), allPrefixList)) {
											dataFileInfo.setSelected(false);
											dataFileInfo.setComment(String.format(
													"Некорректное имя файла %s в составе архивного файла %s",
													innerFileInfo.getFileName(), dataFileInfo.getFileName()));
											break;
										} else {
											String prefix = innerFileInfo.getFileName().substring(0, 3).toUpperCase();
											if (prefixXmlInList.contains(prefix) && !Pattern.matches(
													dataFileInfo.getItv().getMaskXmlIn(), 
													FilenameUtils.removeExtension(innerFileInfo.getFileName()))) {
												dataFileInfo.setSelected(false);
												dataFileInfo.setComment(String.format("Некорректная структура наименования файла %s в составе архивного файла %s",
														innerFileInfo.getFileName(), dataFileInfo.getFileName()));
												break;
											}
										}
									}
								}
								
								if (dataFileInfo.isSelected()) {
									int innerFileCount = 0;
									// Распаковка эл. сообщений одним пакетом во временный каталог
									if (itvIn != FoivItv.ITV_XZ) {
										// Without batch crypto the archive is extracted now for
										// per-file crypto; with it, extraction waits until the
										// shell returns the processed archive.
										if (!batchCryptoProcessingIn) {
											log.trace("requestHandler: Распаковка АФ ФОИВ {} во временный каталог РФОИВ...",
													dataFileInfo.getFileName());
											try {
												fileInfoList = sevenZipArchiveService.extractFiles(dataFile,
														innerFilePath);
												log.info("requestHandler: fileInfoList.size() '{}'", fileInfoList.size());
											} catch (Exception e) {
												log.error(e.getMessage());
												dataFileInfo.setSelected(false);
												dataFileInfo.setComment("Ошибка распаковки АФ. " + e.getMessage());
											}
										}
									} else {
										// Копирование архива с ЭС во временный каталог
										try {
											// XZ copies the archive into the inner folder instead
											// of extracting it.
											File original = new File(dataFileInfo.getFilePath() + File.separator + dataFileInfo.getFileName());
									        File copied = new File(innerFilePath.toString() + File.separator + dataFileInfo.getFileName());
											FileUtils.copyFile(original, copied);
										} catch (Exception e) {
											log.error(e.getMessage());
											dataFileInfo.setSelected(false);
											dataFileInfo.setComment("Ошибка копирования файла. " + e.getMessage());
										}
									}								
									
									// Content is processed when content signing is on and the
									// stream signs package content or is MZ, NS or YZ, and always
									// for XZ.
									if (dataFileInfo.isSelected()
										&& (signContUsed && (signInPackageContentUse || itvIn == FoivItv.ITV_MZ
											|| itvIn == FoivItv.ITV_NS
											|| itvIn == FoivItv.ITV_YZ)
											|| (itvIn == FoivItv.ITV_XZ))) {
										if (itvIn != FoivItv.ITV_XZ) {
											log.info("requestHandler: Начало обработки содержимого АФ ФОИВ {}", dataFileInfo.getFileName());
										}
										Instant start1;
										
										long cryptProcessTime = 0; // Статистика
										long infoUpdateTime = 0; // Статистика
										List<FilesOut> filesOutList = new ArrayList<FilesOut>();
										List<FilesIn> filesInList2 = new ArrayList<FilesIn>();
										
										int endIndex;
										if (itvIn == FoivItv.ITV_XZ) {
											// Prefix length is 4 for XZ, 8 for YZ and 3 otherwise.
											endIndex = 4;
										} else if (itvIn == FoivItv.ITV_YZ) {
											endIndex = 8;
										} else {
											endIndex = 3;
										}

										List<CryptoOrder> cryptoOrders = new ArrayList<>();
																				
										for (DataFileInfo innerFileInfo : innerFileInfoList) {
											innerFileCount++;
											String prefix = innerFileInfo.getFileName().substring(0, endIndex).toUpperCase();
											
											// Проверка условий (по префиксу) криптообработки ЭС
											if ((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS)
													&& (prefixXmlInList.contains(prefix)
															|| prefixKvitList.contains(innerFileInfo.getFileName().substring(
																	0, 
																	(itvIn == FoivItv.ITV_MZ) ? 6 : 3
																).toUpperCase()))
												|| (itvIn == FoivItv.ITV_XZ) && (prefixKvitList.contains(prefix))
												|| itvIn != FoivItv.ITV_MZ && itvIn != FoivItv.ITV_NS 
													&& (itvIn.isContentEncryptIn(sysTu) 
															|| itvIn.isContentSignIn(sysTu))) {
												
												// Reached for MZ and NS XML or receipt prefixes
												// (receipt prefix length 6 for MZ, 3 for NS), for XZ
												// receipts, and for every entry of other streams
												// that use content crypto.
												File innerFile = new File(innerFilePath.toString(), innerFileInfo.getFileName());
												// XZ entries get no per-file crypto here.
												if (itvIn != FoivItv.ITV_XZ) {
													if (!batchCryptoProcessingIn) {
														log.trace("requestHandler: Криптообработка ЭС '{}'", innerFileInfo.getFileName());
													}
													start1 = Instant.now();

													// Расшифрование ЭС
													if (itvIn.isContentEncryptIn(sysTu)
														&& (itvIn != FoivItv.ITV_MZ && itvIn != FoivItv.ITV_NS
															|| prefixXmlInList.contains(prefix)
															|| FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("vrb"))
														&& (itvIn != FoivItv.ITV_YZ || innerFileInfo.getFileName().toUpperCase().startsWith("VBK"))
														// Файлы с расширением, начинающимся на SIG, не расшифровываются
														&& !FilenameUtils.getExtension(innerFileInfo.getFileName()).toUpperCase().startsWith("SIG")
														// Для ИТВ SZ расшифровываются только XML-файлы
														&& (itvIn != FoivItv.ITV_SZ || FileUtil.getFileExtUpper(innerFileInfo.getFileName()).equals("XML"))) {

														KeyType innerEncryptKeyType = itvIn.getContentEncryptKey(sysTu, ItvDir.DIR_IN);
														String keyName = 
																innerEncryptKeyType == KeyType.KEYFOIV ? signFoiv : innerEncryptKeyType == KeyType.KEYTU ? signTu : "";
														// Batch mode queues a decrypt order; otherwise the
														// entry is decrypted now, and a failure marks only
														// that entry.
														if (batchCryptoProcessingIn) {
															CryptParams cryptParams = new CryptParams("signatura", keyName, certList, null, true);
															cryptoOrders.add(new CryptoOrder(
																	cryptParams, innerFileInfo.getFileName(), CryptOperEnum.DECRYPT));
														} else {
															try {
																byte[] decryptFile = decryptFile(innerFile.toString(),
																		(innerEncryptKeyType == KeyType.KEYFOIV) ? signFoiv
																				: (innerEncryptKeyType == KeyType.KEYTU) ? signTu : "",
																		certString, true);
																try (FileOutputStream fos = new FileOutputStream(innerFile.toString())) {
																	fos.write(decryptFile);
																}
															} catch (Exception e) {
																log.error(e.getMessage());
																innerFileInfo.setSelected(false);
																innerFileInfo.setComment(e.getMessage());
																if (e instanceof ServiceUnavailableException) {
																	log.trace(
																			"Установка признака-текста системной ошибки для ИД упаковки {}",
																			tpkgId);
																	setSystemError.accept(e.getMessage());
																	isSystemError = true;
																}
															}
														}
													}
													// Снятие КА с ЭС
													if (itvIn.isContentSignIn(sysTu)
														&& (itvIn != FoivItv.ITV_NS || !prefixXmlInList.contains(prefix))
														// Для ИТВ SZ файлы с префиксом SF и для ИТВ PZ файлы с префиксом EDBG не обрабатываются
														&& (itvIn != FoivItv.ITV_SZ || !innerFileInfo.getFileName().toUpperCase().startsWith("SF"))
														&& (itvIn != FoivItv.ITV_PZ || !innerFileInfo.getFileName().toUpperCase().startsWith("EDBG"))) {
														
														// Signature key is the TU key when the content sign
														// key type is TU, else the FOIV key.
														KeyType innerSignKeyType = itvIn.getContentSignKey(sysTu, ItvDir.DIR_IN);
														String keyName = (innerSignKeyType == KeyType.KEYTU) ? signTu : signFoiv;
														// Batch mode queues a signature-check order;
														// otherwise the signature is removed now.
														if (batchCryptoProcessingIn) {
															CryptParams cryptParams = new CryptParams("signatura", keyName, null, null, false);
															cryptoOrders.add(new CryptoOrder(
																	cryptParams, innerFileInfo.getFileName(), CryptOperEnum.CHECK_SIG_ATT));
														} else {
															try {
																byte[] unsignFile = unsignFile(innerFile.toString(), keyName);
																try (FileOutputStream fos = new FileOutputStream(innerFile.toString())) {
																	fos.write(unsignFile);
																}
															} catch (Exception e) {
																log.error(e.getMessage());
																innerFileInfo.setSelected(false);
																innerFileInfo.setComment(e.getMessage());
																if (e instanceof ServiceUnavailableException) {
																	log.trace("Установка признака-текста системной ошибки для ИД упаковки {}", tpkgId);
																	setSystemError.accept(e.getMessage());
																	isSystemError = true;
																}
															}
														}
													}
													if (!batchCryptoProcessingIn) cryptProcessTime = cryptProcessTime
														+ utilityProcessService.checkNegative(Duration.between(start1, Instant.now())).toMillis();
												}
											}
										}
										
										// Выполнение пакетных операций КО для ЭС
										if (batchCryptoProcessingIn) {
											// All queued orders go to the shell in one call with
											// the archive.
											if (!cryptoOrders.isEmpty()) {
												// Пакетная крипообработка содержимого АФ
												
												log.info("requestHandler: Пакетная криптообработка содержимого АФ");
												
												start1 = Instant.now();
												
												if (!cryptoOrders.isEmpty()) {
													try {
														// The shell returns the whole archive with the
														// orders applied; it overwrites the data file and is
														// extracted next.
														byte[] uncryptedFile = execCryptoOrders(cryptoOrders, dataFile.toString());
														try (FileOutputStream fos = new FileOutputStream(dataFile.toString())) {
															fos.write(uncryptedFile);
														}
													} catch (Exception e) {
														log.error(e.getMessage());
														dataFileInfo.setSelected(false);
														dataFileInfo.setComment(e.getMessage());
														if (e instanceof ServiceUnavailableException) {
															log.trace("Установка признака-текста системной ошибки для ИД упаковки {}", tpkgId);
															setSystemError.accept(e.getMessage());
															isSystemError = true;
														}
													}
												}
												
												cryptProcessTime = cryptProcessTime + utilityProcessService
														.checkNegative(Duration.between(start1, Instant.now())).toMillis();
											}
											
											// Распаковка эл. сообщений одним пакетом во временный каталог после 
											// пакетной криптообработки ЭС
											if (dataFileInfo.isSelected() && dataFileInfo.getFileType().equalsIgnoreCase("ARJ")) {
												log.trace("requestHandler: Распаковка АФ ФОИВ {} после пакетной криптообработки его содержимого во временный каталог РФОИВ...", dataFileInfo.getFileName());
												
												try {
													fileInfoList = sevenZipArchiveService.extractFiles(dataFile, innerFilePath);
													log.info("requestHandler: fileInfoList.size() '{}'", fileInfoList.size());
												} catch (Exception e) {
													log.error(e.getMessage());
													dataFileInfo.setSelected(false);
													dataFileInfo.setComment("Ошибка распаковки АФ. " + e.getMessage());
												}
											}
										}
										
										// Second pass: restores entry dates, registers inner files
										// and matches receipts to outgoing files.
										if (dataFileInfo.isSelected()) {
											for (DataFileInfo innerFileInfo : innerFileInfoList) {
												// Восстановление даты и времени ЭД после криптоопераций
												File innerFile = new File(innerFilePath.toString(), innerFileInfo.getFileName());
												if (!(new File(innerFile.toString()).setLastModified(innerFileInfo.getFileDate().getTime()))) {
													log.error(String.format("Не удалось восстановить дату и время ЭД ФОИВ %s после выполнения криптоопераций", innerFileInfo.getFileName()));
												}
												
												// Проверка структуры наименования эл. сообщений в составе АФ и запись в БД сведений
												String newInnerFileName = null;
												String prefix = innerFileInfo.getFileName().substring(0, endIndex).toUpperCase();
												
												if (((itvIn == FoivItv.ITV_MZ) || (itvIn == FoivItv.ITV_NS))
														&& (prefixXmlInList.contains(prefix)
																|| prefixKvitList.contains(innerFileInfo.getFileName().substring(
																		0, 
																		(itvIn == FoivItv.ITV_MZ) ? 6 : 3
																	).toUpperCase()))
													|| (itvIn == FoivItv.ITV_XZ) && (prefixKvitList.contains(prefix))
													|| itvIn != FoivItv.ITV_MZ && itvIn != FoivItv.ITV_NS 
														&& (itvIn.isContentEncryptIn(sysTu)
																|| itvIn.isContentSignIn(sysTu))) {
													start1 = Instant.now();

													List<FilesIn> filesInList = new ArrayList<FilesIn>();
													
													// Проверка уникальности наименования 
													if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_XZ
															|| itvIn == FoivItv.ITV_YZ
																&& utilityProcessService.startsWith(
																		innerFileInfo.getFileName(), prefixKvitList)) {
														// MZ, NS and XZ entries, and YZ entries with a
														// receipt prefix, are registered in FilesIn after a
														// uniqueness check.
														filesInList = filesInRepository.findByFileName(
																StringUtils.substringBefore(innerFileInfo.getFileName(), ".") 
																+ "%");
														// A receipt whose base name is already stored is
														// saved as base-N.rest, N being the count of
														// matches; an XML .vrb entry is recorded as .xml.
														if (!prefixXmlInList.contains(prefix) && !filesInList.isEmpty()) {
															StringBuilder newFileName = new StringBuilder();
															newFileName.append(StringUtils.substringBefore(innerFileInfo.getFileName(), "."))
																.append("-").append(filesInList.size())
																.append(".").append(StringUtils.substringAfter(innerFileInfo.getFileName(), "."));
															newInnerFileName = newFileName.toString();
														} else if (prefixXmlInList.contains(prefix)
																&& FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("vrb")
																&& signContUsed) {
															newInnerFileName = innerFileInfo.getFileName().replace(
																	FilenameUtils.getExtension(innerFileInfo.getFileName()), "xml");
														}
														// Status is ERROR when the entry carries a comment,
														// otherwise RECEIVED for messages or REGISTERED for
														// receipts.
														filesInRepository.save(new FilesIn(
																(newInnerFileName != null) ? newInnerFileName : innerFileInfo.getFileName(),
																processInfo.getFileName(), innerFileInfo.getFileLen(),
																innerFileInfo.getFileDate(), 
																(prefixXmlInList.contains(prefix)) ? FileInTypes.ED.getId()
																	: FileInTypes.KVIT.getId(),
																itvIn.getId(), new Date(),
																innerFileInfo.getComment() != null 
																	? (prefixXmlInList.contains(prefix) 
																		? FileXmlInProcessStatus.ERROR.getId() 
																		: FileKvitProcessStatus.ERROR.getId())
																	: (prefixXmlInList.contains(prefix) 
																		? FileXmlInProcessStatus.RECEIVED.getId() 
																		: FileKvitProcessStatus.REGISTERED.getId()), 
																null, null, 
																innerFileInfo.getComment(), intId));
														// Обработка квитанций на вход
														if (!prefixXmlInList.contains(prefix)
															&& (signContUsed || itvIn == FoivItv.ITV_XZ)
															&& innerFileInfo.isSelected()) {
															// Outgoing name from the receipt: XZ drops two
															// characters, YZ ERRUKVBK drops ERR, other YZ names
															// start with U instead, and other streams keep the
															// text after the first underscore, so KV_ABC.xml
															// gives ABC.xml.
															String outFileName;
															if (itvIn == FoivItv.ITV_XZ) {
																// Убираем два первых символа
																outFileName = StringUtils.substring(innerFileInfo.getFileName(), 2);
															} else if (itvIn == FoivItv.ITV_YZ) {
																if (innerFileInfo.getFileName().toUpperCase().startsWith("ERRUKVBK")) {
																	// Убираем префикс ERR
																	outFileName = StringUtils.substring(innerFileInfo.getFileName(), 3);
																} else {
																	// Первый символ заменяется на "U"
																	outFileName = "U" + StringUtils.substring(innerFileInfo.getFileName(), 1);
																}
															} else {
																// Убираем часть имени до первого "_"
																outFileName = StringUtils.substringAfter(innerFileInfo.getFileName(), "_");
															}
															String outFileNameWithoutExt = FilenameUtils.removeExtension(outFileName);
															// Длина префикса исходящего файла
															int outEndIndex;
															if (itvIn == FoivItv.ITV_XZ) {
																outEndIndex = 2;
															} else if (itvIn == FoivItv.ITV_YZ) {
																outEndIndex = 5;
															} else {
																outEndIndex = 3;
															}
															// Outgoing prefix length is 2 for XZ, 5 for YZ and 3
															// otherwise.
															String outFilePrefix = outFileNameWithoutExt.substring(0, outEndIndex).toUpperCase();
															List<String> prefixXmlList = new ArrayList<String>(Arrays.asList(dataFileInfo.getItv().getPrefixXml().split(",")));
															List<String> prefixPtList = new ArrayList<String>(Arrays.asList(dataFileInfo.getItv().getPrefixPt().split(",")));
															log.trace("requestHandler: outFileName '{}' outFileNameWithoutExt '{}' outFilePrefix '{}'", outFileName, outFileNameWithoutExt, outFilePrefix);
															if (prefixXmlList.contains(outFilePrefix)
																	|| prefixPtList.contains(outFilePrefix)) {
																List<FilesOut> outFileList;
																// Для квитанций ERRUKVBK поиск идет по имени пакета
																if (itvIn == FoivItv.ITV_YZ
																		&& innerFileInfo.getFileName().toUpperCase().startsWith("ERRUKVBK")) {
																	// ERRUKVBK receipts are matched by package name with
																	// .arj; others by file name with .xml.
																	outFileList = filesOutRepository.getFileInfoByPkgName(outFileNameWithoutExt + ".arj");
																} else {
																	outFileList = filesOutRepository.getFileInfoByFileName(outFileNameWithoutExt + ".xml");
																}
																log.trace("requestHandler: outFileList '{}'", outFileList);
																if (!outFileList.isEmpty()) {
																	// Извлечение из квитанции кода контроля +
																	// расшифрованного поля уведомления ФОИВ
																	Map<String, String> checkMap = new HashMap<>();
																	try {
																		// YZ receipts are not parsed; their check code is
																		// set to 1.
																		if (itvIn == FoivItv.ITV_YZ) {
																			checkMap.put("checkCode", "1");
																		} else {
																			checkMap = xmlProcessService
																				.parseXml(
																						new File(innerFilePath.toString(),
																								innerFileInfo.getFileName()),
																						itvIn);	
																		}
																		log.trace("requestHandler: checkMap '{}'", new Gson().toJson(checkMap));
																	} catch (Exception e) {
																		log.error(e.getMessage());
																		dataFileInfo.setSelected(false);
																		dataFileInfo.setComment("Ошибка разбора XML. " + e.getMessage());
																		break;
																	}
																	
																	String checkCode = checkMap.get("checkCode");
																	String checkMessage = checkMap.get("checkMessage");
																
																	String inFileName = (newInnerFileName != null) ? newInnerFileName
																			: innerFileInfo.getFileName();
																	
																	for (FilesOut outFileInfo : outFileList) {
																		log.trace("requestHandler: fileInfo '{}'", outFileInfo);
																		String inFileNameList;
																		if (outFileInfo.getInFileName() == null) {
																			inFileNameList = inFileName;
																		} else if (outFileInfo.getInFileName() != null
																				&& !outFileInfo.getInFileName()
																						.toLowerCase()
																						.contains(inFileName.toLowerCase())) {
																			inFileNameList = outFileInfo.getInFileName() + ";" + inFileName;
																		} else {
																			inFileNameList = outFileInfo.getInFileName();
																		}
																		// Accepted when the code is 01, or for XZ and YZ
																		// also 0; any other code is not accepted, so the YZ
																		// code 1 gives NOT_ACCEPTED_FOIV.
																		FilesOut filesOut = FilesOut.builder()
																			.fileName(outFileInfo.getFileName())
																			.statusId((!checkCode.equals("01")
																						&& (itvIn != FoivItv.ITV_XZ 
																							&& itvIn != FoivItv.ITV_YZ 
																							|| !checkCode.equals("0"))) 
																					? FileXmlOutProcessStatus.NOT_ACCEPTED_FOIV.getId()
																					: FileXmlOutProcessStatus.ACCEPTED_FOIV.getId())
																			.statusDate(new Date())
																			.inFileName(StringUtils.right(inFileNameList, MAX_NAME_LEN))
																			.build();
																		filesOutList.add(filesOut);
																	}
																	
																	FilesIn filesIn = FilesIn.builder()
																		.fileName(inFileName)
																		.statusId(FileKvitProcessStatus.MANIPULATED.getId())
																		.statusDate(new Date())
																		.checkCode(checkCode)
																		.checkMessage(checkMessage)
																		.build();
																	filesInList2.add(filesIn);
																}
															}
														}
													}
													infoUpdateTime = infoUpdateTime + utilityProcessService.checkNegative(Duration.between(start1, Instant.now())).toMillis();
												}
												
												// Отображение прогресса обработки для ЭС в webflux-сервисе мониторинга
												processInfo.setStatus(ProcessStatus.WORKING.getName());
												processInfo.setStatusType(ProcessStatus.WORKING.getType().toString());
												// Progress shows the entry count against the listing
												// size, such as 3 of 10.
												processInfo.setMessage(String.format(ProcessStatus.WORKING.getDesc(), innerFileCount, fileInfoList.size()));
												utilityProcessService.refreshMonitor(processInfo);
											}
										}
										
										if (dataFileInfo.isSelected()) {
											// Обновление информации о постановке ЭС в БД
											log.info("Время криптообработки содержимого АФ: {}", DurationFormatUtils.formatDuration(cryptProcessTime, "HH:mm:ss.SSS", true));
											
											start1 = Instant.now();
											
											// Collected FilesOut and FilesIn updates are written
											// once, after all entries.
											for (FilesOut filesOut : filesOutList) {
												filesOutRepository.updateStatusAndInFileNameByFileName(
														filesOut.getFileName(),
														filesOut.getStatusId(),
														filesOut.getStatusDate(),
														filesOut.getInFileName()
													);
											}
											
											for (FilesIn filesIn : filesInList2) {
												filesInRepository.updateStatusAndCheckCodeAndCheckMessageByFileName(
														filesIn.getFileName(),
														filesIn.getStatusId(),
														filesIn.getStatusDate(),
														filesIn.getCheckCode(),
														filesIn.getCheckMessage()
													);
											}
											
											infoUpdateTime = infoUpdateTime + utilityProcessService.checkNegative(Duration.between(start1, Instant.now())).toMillis();
											log.info("Время обновления информации в БД: {}", DurationFormatUtils.formatDuration(infoUpdateTime, "HH:mm:ss.SSS", true));
											
											log.info("requestHandler: Завершение обработки содержимого АФ ФОИВ {}", dataFileInfo.getFileName());
											
											// Обновление журнала пакетов в БД на прикладной уровне
											processingJournalRepository.updateStatusByFileNameAndIntId(processInfo.getFileName(),
													intId, ProcessStatus.MANIPULATED.getId(), new Date(),
													ProcessStatus.MANIPULATED.getDesc());
											// Отображение процесса обработки в webflux-сервисе мониторинга
											processInfo.setStatus(ProcessStatus.MANIPULATED.getName());
											processInfo.setStatusType(ProcessStatus.MANIPULATED.getType().toString());
											processInfo.setMessage(ProcessStatus.MANIPULATED.getDesc());
											utilityProcessService.refreshMonitor(processInfo);
											
											// Any failed entry turns the file's ok flag off, which
											// ends its action as a warning.
											for (DataFileInfo innerFileInfo : innerFileInfoList) {
												if (!innerFileInfo.isSelected()) {
													dataFileInfo.setOk(false);
												}
											}
											
											if (dataFileInfo.isOk()) {
												loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.MESSAGES_MANIPULATED.getName(), this.getClass().getName(), EventStates.EXECUTED);
											} else {
												loggerService.logEvent(tpkgFileInfo.getActionId(), "ЭС обработаны СКАД «Сигнатура» с ошибками", this.getClass().getName(), EventStates.WARNING);
											}
										}
									}
								}
								
								// Внутренняя обработка ЭС для не ITV_XZ
								if (dataFileInfo.isSelected() && itvIn != FoivItv.ITV_XZ) {
									// Перемещение ЭС из каталога распаковки в каталог на основе PATH
									// или ошибочных ЭС в каталог ошибок
									for (DataFileInfo innerFileInfo : innerFileInfoList) {
										// Selected entries move to the base directory (.vrb
										// becomes .xml with content signing); failed ones go to
										// the error directory with their comment.
										File innerFile = new File(innerFilePath.toString(), innerFileInfo.getFileName());
										if (innerFileInfo.isSelected()) {
											String prefix = innerFileInfo.getFileName().substring(0, 3).toUpperCase();
											String newFileName = innerFileInfo.getFileName();
											if (prefixXmlInList.contains(prefix)
													&& FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("vrb")
													&& signContUsed) {
												newFileName = innerFileInfo.getFileName().replace(
														FilenameUtils.getExtension(innerFileInfo.getFileName()), "xml"
													);
											}
											utilityProcessService.moveFile(innerFile.toString(), dirBase +
													File.separator + newFileName);
										} else {
											utilityProcessService.moveFile(
													innerFile.toString(), dirError + File.separator + innerFileInfo.getFileName(),
													innerFileInfo.getComment());
										}
									}
									
									// Автоматическое формирование подтверждений на ЭД
									if (ackUsed) {
										// Confirmations for each selected XML entry of MZ AFN and
										// NS AFT archives; a failure is only logged.
										Instant start3 = Instant.now();
										if ((itvIn == FoivItv.ITV_MZ
												&& dataFileInfo.getFileName().toUpperCase().startsWith("AFN"))
												|| (itvIn == FoivItv.ITV_NS
														&& dataFileInfo.getFileName().toUpperCase().startsWith("AFT"))) {
											for (DataFileInfo innerFileInfo : innerFileInfoList) {
												if (!innerFileInfo.isSelected()) {
													continue;
												}
												String prefix = innerFileInfo.getFileName().substring(0, 3).toUpperCase();
												if (prefixXmlInList.contains(prefix)) {
													// Папка для подтверждений, создается в корневом каталоге потока с префиксом "Confirm_"
													Path confirmFilePath = Paths
															.get(dirBase + File.separator + "Confirm_" + FilenameUtils.removeExtension(dataFileInfo.getFileName()));
													File confirmFolder = new File(confirmFilePath.toString());
													if (!confirmFolder.exists()) {
														// Создание папки для подтверждений
														if (!confirmFolder.mkdir()) {
															log.error(String.format("Не удалось создать каталог %s",
																	confirmFolder.toString()));
														}
													}
													ConfirmInfo confirmInfo = ConfirmInfo.builder()
															.ptType(itvIn == FoivItv.ITV_MZ ? "PB1" : "PT1")
															.ptPath(confirmFilePath.toString())
															.fileName(innerFileInfo.getFileName())
															.checkCode("01")
															.desc(null)
															.phone(user.getPhone())
															.position(user.getPosition())
															.fio(user.getName())
															.ffff(null)
															.build();
													try {
														xmlProcessService.createXmlDocument(confirmInfo);
													} catch (Exception e) {
														log.error(
																"Ошибка создания XML-файла подтверждения КО. {}",
																e.getMessage());
													}
												}
											}
										}
										duration = utilityProcessService.checkNegative(Duration.between(start3, Instant.now()));
										log.info("Время формирования подтверждений на ЭД: {}", DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
									}
								}
							}

							// Получение статуса приема/обработки документа по инициативе ТУ
							if (receiptStatusGet && tpkgFileInfo.getFileName().toUpperCase().contains("_2K_")
									&& !(dataFileInfo.getFileType().equalsIgnoreCase("ARJ"))) {
								// For non-ARJ files of _2K_ packages, the shell lists the outgoing
								// files a receipt refers to; state 5 means accepted, any other
								// state not accepted with the result text.
								try {
									List<TpkgOutFileApiDto> tpkgOutFileApiDtoList = getReceiptStatus(tpkgId, dataFileInfo.getFileName());
									for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutFileApiDtoList != null ? tpkgOutFileApiDtoList : Collections.<TpkgOutFileApiDto>emptyList()) {
										if (tpkgOutFileApiDto != null) {
											String processingStatus = (tpkgOutFileApiDto.getStateId() == 5) ? ProcessResult.ACCEPTED.getName() : ProcessResult.NOT_ACCEPTED.getName();
											String errorDesc = (tpkgOutFileApiDto.getStateId() == 5) ? null : utilityProcessService.truncate(processResultInfo, MAX_CHAR);
											
											// Outgoing journal rows are found by the file's base
											// name with a LIKE pattern.
											List<ProcessingJournal> processingJournalOut = processingJournalRepository
													.findByFileNameAndIntIdAndDirectionId(
															StringUtils.substringBefore(tpkgOutFileApiDto.getFileName(), ".") + "%",
															intId, Direction.OUT.getId());
											if (!processingJournalOut.isEmpty()) {
												// Для ИТВ TQ у файлов ARHNALKO*.enc отбрасывается расширение enc
												if (itvIn == FoivItv.ITV_TQ
														&& tpkgOutFileApiDto.getFileName().toUpperCase().startsWith("ARHNALKO")
														&& FilenameUtils.getExtension(tpkgOutFileApiDto.getFileName()).equalsIgnoreCase("enc")) {
														// TQ ARHNALKO .enc names lose .enc, matching how
														// they were journaled.
														tpkgOutFileApiDto.setFileName(FilenameUtils.getBaseName(tpkgOutFileApiDto.getFileName()));
												}
												
												processingJournalRepository.updateProcessingStatusByFileNameAndIntId(
														tpkgOutFileApiDto.getFileName(), intId, processingStatus, errorDesc);
												
												String statusId = processingJournalOut.get(0).getStatusId();
												
												ProcessInfo processInfoOut = ProcessInfo.builder().itvId(itvIn.getId())
														.fileName(tpkgOutFileApiDto.getFileName())
														.status(ProcessStatus.getById(statusId).getName())
														.statusType(ProcessStatus.getById(statusId).getType().toString())
														.message(processingJournalOut.get(0).getStatusDesc())
														.tpkgName(processingJournalOut.get(0).getTpkgName())
														.strId(strId)
														.directionId(Direction.OUT.getId())
														.processingStatus(processingStatus)
														.errorDesc(errorDesc)
														.processDate(DateUtil.fromDate(processingJournalOut.get(0).getStatusDate(), "yyyy-MM-dd HH:mm:ss"))
														.build();
												utilityProcessService.refreshMonitor(processInfoOut);
											} else {
												log.warn(String.format(
														"В журнале обработанных файлов не удалось найти АФ %s",
														tpkgOutFileApiDto.getFileName()));
											}
										}
									}
								} catch (Exception e) {
									log.error(e.getMessage());
									dataFileInfo.setSelected(false);
									dataFileInfo.setComment("Ошибка при получении результата обработки АФ КО. " + e.getMessage());
								}
							}							
						}
						
						// Отображение статистики по пакету, прошедшему обработку
						packTime = utilityProcessService.checkNegative(Duration.between(start0, Instant.now())).toMillis();
						// One statistic per file: error time, content stats when content signing
						// is on, or size and time.
						if (!dataFileInfo.isSelected()) {
							addPacketErrorStat.accept(packTime);
						} else {
							packSize = dataFileInfo.getFileLen();
							if (signContUsed) {
								addPacketContentStat.accept(new PacketStat(packTime, packSize, packFileCnt, packFileSize));
							} else {
								addPacketStat.accept(packSize, packTime);
							}
						}
						
						if (dataFileInfo.isSelected()) {
							processInfo.setStatus(ProcessStatus.RECEIVED.getName());
							processInfo.setStatusType(ProcessStatus.RECEIVED.getType().toString());
							processInfo.setMessage(ProcessStatus.RECEIVED.getDesc());
	
							// Finds a free name in the base directory: the plain name first, then
							// name (1).ext up to name (99).ext; if all 100 exist the file stays in
							// temp.
							for (int i = 0; i < 100; i++) {
								String newFileName = processInfo.getFileName();
								if (i == 0) {
									newFileName = processInfo.getFileName();
								} else {
									newFileName = FilenameUtils.getBaseName(processInfo.getFileName()) 
											+ ((i == 0) ? "" : String.format(" (%s)", i)) + "."
											+ FilenameUtils.getExtension(processInfo.getFileName());
									log.trace("requestHandler: newFileName '{}'", newFileName);
								}

								File file = new File(dirBase + File.separator + newFileName);
								if (!file.exists()) {
									// Перемещение файла трансп. пакета с ЭС из временного каталога в каталог на основе PATH
									utilityProcessService.moveFile(
											dataFileInfo.getFilePath() + File.separator + dataFileInfo.getFileName(),
											dirBase + File.separator + newFileName);
									break;
								}
							}
							// Отображение процесса обработки в webflux-сервисе мониторинга
							utilityProcessService.refreshMonitor(processInfo);
	
							// Фактически, дублирует статус - комментарий
							processingJournalEntity.setStatusId(ProcessStatus.RECEIVED.getId());
							// Final RECEIVED state is written through processService with the
							// package id.
							processingJournalEntity.setStatusDesc(utilityProcessService.truncate(processInfo.getMessage(), MAX_CHAR));
							processingJournalEntity.setStatusDate(new Date());
							processService.updateProcessStatus(processingJournalEntity, tpkgId);
						
							loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.REQUEST_RECEIVED.getName(),
									this.getClass().getName(), EventStates.EXECUTED);
							// Action ends as a warning when any inner file failed.
							loggerService.logActionEnd(tpkgFileInfo.getActionId(), msg, dataFileInfo.isOk() ? 
									ActionStates.EXECUTED : ActionStates.WARNING);
						} else {
							// Перемещение файла трансп. пакета с ЭС из временного каталога в каталог ошибок
							utilityProcessService.moveFile(dataFileInfo, dirError);

							// The error row is updated only when this pass created a NEW row for
							// it.
							if (processInfoFlag) {
								processingJournalEntity.setStatusId(ProcessStatus.ERROR.getId());
								processingJournalEntity.setStatusDesc(utilityProcessService.truncate(dataFileInfo.getComment(), MAX_CHAR));
								processingJournalEntity.setStatusDate(new Date());
								processService.updateProcessStatus(processingJournalEntity, tpkgId);
								
								// Отображение процесса обработки в webflux-сервисе мониторинга
								processInfo.setStatus(ProcessStatus.ERROR.getName());
								processInfo.setStatusType(ProcessStatus.ERROR.getType().toString());
								processInfo.setMessage(dataFileInfo.getComment());
								utilityProcessService.refreshMonitor(processInfo);
							}
							
							loggerService.logEvent(tpkgFileInfo.getActionId(), dataFileInfo.getComment(),
									this.getClass().getName(), EventStates.ACTION_ERROR);
							loggerService.logActionEnd(tpkgFileInfo.getActionId(), msg, ActionStates.ACTION_ERROR);
						}
						
						// The inner folder is removed whatever the outcome.
						if (innerFolder != null && innerFolder.exists()) {
							try {
								FileUtils.deleteDirectory(innerFolder);
							} catch (Exception e) {
								log.error(e.getMessage());
							}
						}
					}

				} else {
					// Package name does not carry this stream's code, so it goes to the error
					// directory.
					tpkgFileInfo.setSelected(false);
					tpkgFileInfo.setComment("Некорректный код вида ИТВ в наименовании транспортного архива");
					utilityProcessService.moveFile(tpkgFileInfo, dirError);
				}
			}
			
			if (!tpkgFileInfo.isSelected()) {
				loggerService.logEvent(tpkgFileInfo.getActionId(), tpkgFileInfo.getComment(),
						this.getClass().getName(), EventStates.ACTION_ERROR);
				loggerService.logActionEnd(tpkgFileInfo.getActionId(), msg, ActionStates.ACTION_ERROR);
			}
			
			duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
			log.info(String.format("Время обработки файла %s: {}", tpkgFileInfo.getFileName()), DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
			
			// Checked after each package, so a stop request or an outage ends the run between
			// packages.
			if (!isRunning.get() || isSystemError) {
				break;
			}
		}
		// File.delete removes only an empty directory, so leftover files keep it and a warning is
		// logged.
		if (!new File(tempFilePath).delete()) {
			log.warn(String.format("Не удалось удалить каталог %s", tempFilePath));
		}
	}

    /**
     * Проверка имени файла внешней организации
     *
     * @param dataFileInfo Парсинг файла внешней организации
     * @param direction    Направление
     * @param checkReq     Профиль файла внешней организации
     * @return Результат валидации (null - ошибок нет, иначе указывается текст ошибки)
     */
    private String checkFileName(DataFileInfo dataFileInfo, Direction direction, CheckReq checkReq) {
        // Strict check against the profile values in checkReq.
        return checkFileName(dataFileInfo, direction, checkReq, false);
    }

    /**
     * Парсинг имени файла внешней организации
     *
     * @param dataFileInfo Парсинг файла внешней организации
     * @param direction    Направление
     * @return строка REGN,DEPN, либо текст ошибки структуры имени, либо null
     */
    public String parseFileName(DataFileInfo dataFileInfo, Direction direction) {
        // Parse mode: the prefix and profile checks are skipped and the result is "regn,depn".
        return checkFileName(dataFileInfo, direction, new CheckReq(null, null, null, null), true);
    }

    /**
     * Проверка имени файла внешней организации/ парсинг имени файла внешней организации
     *
     * @param dataFileInfo Парсинг файла внешней организации
     * @param direction    Направление
     * @param checkReq     Профиль файла внешней организации
     * @param getInfo      Получение регномер-депномер
     * @return Результат валидации (null - ошибок нет, иначе указывается текст ошибки)/ при getInfo вернет строку REGN,DEPN
     */
    private String checkFileName(DataFileInfo dataFileInfo, Direction direction, CheckReq checkReq, boolean getInfo) {
        // Everything from the first dot is dropped, so x.arj.enc gives x.
        String fileName = dataFileInfo.getFileName().split("\\.")[0];
        if (dataFileInfo.getItv() == FoivItv.ITV_TR && fileName.toUpperCase().startsWith("TRANSFER")) {
            // Outgoing TRANSFER files are only limited to 50 MiB (52428800 bytes).
            if (direction == Direction.OUT && dataFileInfo.getFileLen() > 52428800) {
                return String.format("Размер файла %s превышает %s Мб", dataFileInfo.getFileName(), 50);
            }
        } else {
            //файлы ZAYAVKA не проверяются
            if (fileName.toUpperCase().startsWith("ZAYAVKA")) {
                // ZAYAVKA files pass without any check.
                return null;
            }
            String[] parts = new String[6];
            if (dataFileInfo.getItv() == FoivItv.ITV_2Z || dataFileInfo.getItv() == FoivItv.ITV_P2) {
                // 2Z and P2 names have fixed widths: 17 characters split 2+5+6+4, 14 characters
                // split 1+5+6+2; any other length fails.
                if (fileName.length() == 17) {
                    //имя из 17 символов
                    parts[0] = fileName.substring(0, 2);
                    parts[1] = fileName.substring(2, 7);
                    parts[2] = fileName.substring(7, 13);
                    parts[3] = fileName.substring(13);
                } else if (fileName.length() == 14) {
                    //имя из 14 символов
                    parts[0] = fileName.substring(0, 1);
                    parts[1] = fileName.substring(1, 6);
                    parts[2] = fileName.substring(6, 12);
                    parts[3] = fileName.substring(12);
                } else {
                    log.trace("checkFileName: Некорректная структура наименования АФ #1 parts '{}'", Arrays.asList(parts));
                    return "Некорректная структура наименования АФ";
                }
            } else {
                // Other streams split on underscores; XZ drops the last six characters of the
                // first part.
                parts = fileName.split("_");
                //если itv ITV_XZ обрезаем последние 6 символов
                if (dataFileInfo.getItv() == FoivItv.ITV_XZ) {
                    parts[0] = StringUtils.substring(parts[0], 0, -6);
                }
            }
            log.trace("checkFileName: parts '{}'", Arrays.asList(parts));
            String prefix = parts[0];
            //для ITV_YZ отбрасываем последние 8 символов первой части
            if (dataFileInfo.getItv() == FoivItv.ITV_YZ && direction == Direction.OUT && !fileName.toUpperCase().startsWith("UKVBK") && !fileName.toUpperCase().startsWith("KR_")) {
                // Outgoing YZ names, except UKVBK and KR_, drop the last 8 characters of the first
                // part, so ABC12345678 gives ABC.
                prefix = parts[0].substring(0, parts[0].length() - 8);
            }
            if (dataFileInfo.getItv() == FoivItv.ITV_WZ && direction == Direction.IN) {
                // Incoming WZ prefixes are made of the first two parts.
                prefix = parts[0] + "_" + parts[1];
            }

            // Outgoing TQ ARHUKDT files may not carry the enc type.
            if (dataFileInfo.getItv() == FoivItv.ITV_TQ && direction == Direction.OUT && prefix.equalsIgnoreCase("ARHUKDT") && dataFileInfo.getFileType().equalsIgnoreCase("enc")) {
                return "Некорректная структура наименования АФ";
            }

            if (dataFileInfo.getItv() != FoivItv.ITV_CK && !getInfo) {
                // Prefix must be in the stream's outgoing or incoming list; CK and parse mode skip
                // this test.
                List<String> prefixList = new ArrayList<>(direction == Direction.OUT ? Arrays.asList(dataFileInfo.getItv().getPrefix().split(",")) : Arrays.asList(dataFileInfo.getItv().getPrefixIn().split(",")));
                if (!prefixList.contains(prefix.toUpperCase())) {
                    return String.format("Некорректный идентификатор файла %s", prefix);
                } else {
                    // EIS also rejects outgoing non-UKVBK YZ files, 2Z Z files and outgoing FZ
                    // REQFM files.
                    if (checkReq.getSYSTU().equals(SystemTu.EIS)) {
                        if (dataFileInfo.getItv() == FoivItv.ITV_YZ && direction == Direction.OUT && !prefix.equalsIgnoreCase("UKVBK")) {
                            return String.format("Некорректный идентификатор файла %s", prefix);
                        }
                        if (dataFileInfo.getItv() == FoivItv.ITV_2Z && prefix.equalsIgnoreCase("Z")) {
                            return String.format("Некорректный идентификатор файла %s", prefix);
                        }
                        if (dataFileInfo.getItv() == FoivItv.ITV_FZ && direction == Direction.OUT && prefix.equalsIgnoreCase("REQFM")) {
                            return String.format("Некорректный идентификатор файла %s", prefix);
                        }
                    }
                }
            }

            //БИК Банка
            String bik = null;
            //рег.номер
            String regn = null;
            //номер филиала
            String depn = null;
            //дата
            String date = null;
            //дата для прочего формата
            String date2 = null;
            //порядковый номер
            String nnn = null;
            String mmm = null;
            String mm = null;
            switch (dataFileInfo.getItv()) {
                case ITV_NS:
                case ITV_MZ:
                    //BIK + Дата + ННН
                    bik = "04" + (direction == Direction.OUT ? parts[1] : parts[2]);
                    date = parts[3];
                    nnn = parts[4];
                    break;
                case ITV_GZ:
                    //BIK + Дата + ННН
                    bik = parts[1];
                    date = parts[2];
                    nnn = parts[3];
                    break;
                case ITV_FZ:
                    //BIK + Дата + ННН
                    bik = parts[1];
                    date = parts[2];
                    nnn = parts[3];
                    // Outgoing FZ names other than REQFM carry an archive flag in the fifth part.
                    if (!prefix.equalsIgnoreCase("REQFM") && direction == Direction.OUT) {
                        mmm = parts[4];
                    }
                    break;
                case ITV_PZ:
                    //РеглНом + Дата + ННН
                    regn = parts[1];
                    date = parts[2];
                    nnn = parts[3];
                    break;
                case ITV_WZ:
                    // Incoming WZ names carry date and number only; outgoing ones fall through to
                    // the layout with registration and branch numbers.
                    if (direction == Direction.IN) {
                        //Идентификатор из двух частей + Дата + ННН
                        date = parts[2];
                        nnn = parts[3];
                        break;
                    }
                case ITV_SZ:
                case ITV_TZ:
                case ITV_XZ:
                    //Идентификатор + РеглНом + НомТБ + Дата + ННН
                    regn = parts[1];
                    depn = parts[2];
                    date = parts[3];
                    nnn = parts[4];
                    break;
                case ITV_YZ:
                    //несколько форматов имени
                    if (Pattern.matches("^[A-Za-z]{3,4}\\d{8}_\\d{8}$", fileName)) {
                        regn = parts[0].replace(prefix, "").substring(0, 4);
                        depn = parts[0].replace(prefix, "").substring(4, 8);
                        mm = parts[1].replace(prefix, "").substring(2, 4);
                    } else if (Pattern.matches("^[A-Za-z]{2}_\\d{8}_\\d{8}$", fileName)) {
                        regn = parts[1].substring(0, 4);
                        depn = parts[1].substring(4, 8);
                        mm = parts[2].replace(prefix, "").substring(2, 4);
                    } else if (fileName.toUpperCase().startsWith("UKVBK") || fileName.toUpperCase().startsWith("DFMVKUK")) {
                        regn = parts[1];
                        depn = parts[2];
                        // Two-digit years get 20 prefixed for parsing; date2 keeps the original
                        // text for the message.
                        date = "20" + parts[3];
                        date2 = parts[3];
                        nnn = parts[4];
                    } else if (fileName.toUpperCase().startsWith("KR_")) {
                        regn = parts[1].substring(0, 4);
                        depn = parts[1].substring(4, 8);
                        date = "20" + parts[2];
                        date2 = parts[2];
                        if (parts.length > 3) {
                            nnn = parts[3];
                        }
                    } else {
                        regn = parts[0].replace(prefix, "").substring(0, 4);
                        depn = parts[0].replace(prefix, "").substring(4, 8);
                        date = "20" + parts[1];
                        date2 = parts[1];
                        if (parts.length > 2) {
                            nnn = parts[2];
                        }
                    }
                    break;
                case ITV_TR:
                    //Идентификатор + РеглНом + НомТБ + Дата + ННН
                    regn = parts[1];
                    depn = parts[2];
                    date = "20" + parts[3];
                    date2 = parts[3];
                    nnn = parts[4];
                    break;
                case ITV_TQ:
                    regn = parts[1];
                    depn = parts[2];
                    // TQ ARHUKDT and DFMVKUKDT need a six-digit date, ARHNALKO and FTSNAL an
                    // eight-digit one; anything else fails.
                    if ((parts[3].length() == 6) && (prefix.equalsIgnoreCase("ARHUKDT") || prefix.equalsIgnoreCase("DFMVKUKDT"))) {
                        date = "20" + parts[3];
                        date2 = parts[3];
                    } else if ((parts[3].length() == 8) && (prefix.equalsIgnoreCase("ARHNALKO") || prefix.equalsIgnoreCase("FTSNAL"))) {
                        date = parts[3];
                    } else {
                        log.trace("checkFileName: Некорректная структура наименования АФ #2 parts '{}' prefix '{}'", Arrays.asList(parts), prefix);
                        return "Некорректная структура наименования АФ";
                    }
                    nnn = parts[4];
                    break;
                case ITV_2Z:
                case ITV_P2:
                    bik = parts[1];
                    date = "20" + parts[2];
                    date2 = parts[2];
                    nnn = parts[3];
                    break;
                case ITV_CK:
                    //Идентификатор + РеглНом[$НомТБ]
                    regn = parts[1].split("\\$")[0];
                    if (parts[1].contains("$")) {
                        depn = parts[1].split("\\$")[1];
                    }
                    break;
                default:
                    break;
            }

            //Возвращаем регномер и депномер
            if (getInfo) {
                // Parse mode reports branch 0 for PZ and for CK names without a branch part.
                if (dataFileInfo.getItv() == FoivItv.ITV_PZ || (dataFileInfo.getItv() == FoivItv.ITV_CK && depn == null)) {
                    depn = "0";
                }
                return regn + "," + depn;
            }

            //проверка что бик из файла соответствует бику в профиле
            if (bik != null && (dataFileInfo.getItv() == FoivItv.ITV_2Z || dataFileInfo.getItv() == FoivItv.ITV_P2 || !bik.equals(checkReq.getBIK())) && (dataFileInfo.getItv() != FoivItv.ITV_2Z && dataFileInfo.getItv() != FoivItv.ITV_P2 || !bik.equals(checkReq.getBIK().substring(4)))) {
                return String.format("Имя файла не соответствует значению БИК в профиле расширения %s", checkReq.getBIK());
            }

            //ITV_CK РеглНом числовое поле, без лидирующих нулей, unsigned
            if (dataFileInfo.getItv() == FoivItv.ITV_CK) {
                //проверка на лидирующие нули
                if (regn != null && regn.chars().takeWhile(c -> c == '0').count() > 0 && regn.length() > 1) {
                    return String.format("Регистрационный номер %s в имени файла указан с лидирующими нулями", regn);
                }
                // A branch part is not allowed when the profile is the head office (branch 0).
                if (depn != null && Integer.parseInt(checkReq.getDEPNOM()) == 0) {
                    return "Некорректная структура наименования АФ для головного офиса";
                }
                if (depn != null && depn.chars().takeWhile(c -> c == '0').count() > 0 && depn.length() > 1) {
                    return String.format("Номер филиала %s в имени файла указан с лидирующими нулями", depn);
                }
                // CK compares numerically, so 1234 matches the profile's 1234 whatever its
                // padding.
                if (Integer.parseInt(regn) != Integer.parseInt(checkReq.getREGNOM())) {
                    return String.format("Некорректный регистрационный номер %s в имени файла (в профиле %s)", regn, Integer.parseInt(checkReq.getREGNOM()));
                }
                if (depn != null && Integer.parseInt(depn) != Integer.parseInt(checkReq.getDEPNOM())) {
                    return String.format("Некорректный номер филиала %s в имени файла (в профиле %s)", depn, Integer.parseInt(checkReq.getDEPNOM()));
                }
            } else {
                //проверка что рег.номер из файла соответствует рег.номеру в профиле
                if (regn != null && !regn.equals(checkReq.getREGNOM())) {
                    return String.format("Некорректный регистрационный номер %s в имени файла (в профиле %s)", regn, checkReq.getREGNOM());
                }

                //проверка что номер филиала из файла соответствует номеру филиала в профиле
                if (depn != null && !depn.equals(checkReq.getDEPNOM())) {
                    return String.format("Некорректный номер филиала %s в имени файла (в профиле %s)", depn, checkReq.getDEPNOM());
                }
            }

            //проверка что дата корректна
            if (date != null) {
                // Date must parse as yyyyMMdd.
                try {
                    DateUtil.toDate(date, "yyyyMMdd");
                } catch (DateTimeParseException | NumberFormatException e) {
                    return String.format("Имя файла содержит некорректную дату или дату в некорректном формате %s", date2 != null ? date2 : date);
                }
            }
            //проверка что признак месяца не равен нулю и не превышает 12 месяцев
            if (mm != null && (Integer.parseInt(mm) == 0 || Integer.parseInt(mm) > 12)) {
                return String.format("Некорректный номер месяца в имени файла %s", mm);
            }
            //проверка что порядковый номер не равен 0
            if (nnn != null && Integer.parseInt(nnn) == 0) {
                return String.format("Некорректный порядковый номер в имени файла %s", nnn);
            }

            // Outgoing FZ archive flag must be 000, 101 or 201.
            if (dataFileInfo.getItv() == FoivItv.ITV_FZ && !prefix.equalsIgnoreCase("REQFM") && direction == Direction.OUT && !Arrays.asList("000", "101", "201").contains(mmm)) {
                return String.format("Некорректный признак архивного файла %s", mmm);
            }
            //по умолчанию допустимый объем файла не более 101 Мб
            if (direction == Direction.OUT && fileSizeControl) {
                // Limits with size control on: 5 MiB for YZ, XZ, TQ, PZ, FZ and TZ DCEI or DCKR,
                // 10 MiB for WZ, 101 MiB (105906176 bytes) for all others.
                if ((dataFileInfo.getItv() == FoivItv.ITV_YZ || dataFileInfo.getItv() == FoivItv.ITV_XZ || dataFileInfo.getItv() == FoivItv.ITV_TQ || dataFileInfo.getItv() == FoivItv.ITV_PZ || dataFileInfo.getItv() == FoivItv.ITV_FZ || (dataFileInfo.getItv() == FoivItv.ITV_TZ && (dataFileInfo.getFileName().toUpperCase().startsWith("DCEI") || dataFileInfo.getFileName().toUpperCase().startsWith("DCKR")))) && dataFileInfo.getFileLen() > 5242880) {
                    return String.format("Превышен предельный размер файла в %s Мб", 5);
                } else if (dataFileInfo.getItv() == FoivItv.ITV_WZ && dataFileInfo.getFileLen() > 10485760) {
                    return String.format("Превышен предельный размер файла в %s Мб", 10);
                } else if (dataFileInfo.getFileLen() > 105906176) {
                    return String.format("Превышен предельный размер файла в %s Мб", 101);
                }
            }
        }
        return null;
    }

    /**
     * Передача пакета ТА в Оболочку
     *
     * @param requestFilePath файл запроса с данными ТА и ИА
     * @param tpkgOutApiDto   реквизиты ТА
     * @param innerFilePath   zip файл с данными ИА
     * @return ид пакета, возвращённый Оболочкой
     */
    public String passEnvelopeToShell(String requestFilePath, TpkgOutApiDto tpkgOutApiDto, String innerFilePath) throws Exception {
        log.trace("passEnvelopeToShell: tpkgOutApiDto '{}' filePath '{}' innerFilePath '{}'", tpkgOutApiDto, requestFilePath, innerFilePath);

        // Posts to the add-send endpoint the package DTO as JSON, the request file and the
        // inner-file archive.
        URI uri = configService.makeShellUri("/tpkgout-api/add-send");
        log.trace("passEnvelopeToShell: uri '{}'", uri);

        StringWriter stringWriter = new StringWriter();
        // findAndAddModules registers the modules found on the classpath, so date and time fields
        // are written as JSON.
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutApiDto);
        String json = stringWriter.toString();
        log.info("passEnvelopeToShell: json '{}'", json);

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        multipartBodyBuilder.part("tpkgOutApiDto", json, MediaType.APPLICATION_JSON);
        multipartBodyBuilder.part("file", new FileSystemResource(requestFilePath), MediaType.APPLICATION_OCTET_STREAM);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);
        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }
        } catch (HttpServerErrorException e) {
            // Only 5xx replies are caught: 503 becomes ServiceUnavailableException, others
            // SendErrorException; client errors reach the caller as they are.
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("passEnvelopeToShell: result '{}'", result);
        // Success needs data and result code 0; otherwise the shell's message is thrown.
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", result.getMessage()));
        }

        // The package id as text; answerHandler parses it as an integer.
        return result.getData().toString();
    }

    /**
     * Создание и отправка пакета ТА через Оболочку
     *
     * @param tpkgOutApiDto             реквизиты ТА
     * @param innerFilePath             zip файл с данными ИА
     * @param lkEpvvConnectionParamsName Наименование параметров подключения к ЛК ЕПВВ
     * @return ид пакета, возвращённый Оболочкой
     */
    public String passEnvelopeToShell2(TpkgOutApiDto tpkgOutApiDto, String innerFilePath, String lkEpvvConnectionParamsName) throws Exception {
        log.trace("passEnvelopeToShell2: tpkgOutApiDto '{}' innerFilePath '{}' lkEpvvConnectionParamsName '{}'", tpkgOutApiDto, innerFilePath, lkEpvvConnectionParamsName);

        // Posts to the create-send endpoint the DTO JSON, the inner-file archive and the
        // connection parameter name as plain text.
        URI uri = configService.makeShellUri("/tpkgout-api/create-send");

        StringWriter stringWriter = new StringWriter();
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutApiDto);
        String json = stringWriter.toString();
        log.info("passEnvelopeToShell2: json '{}'", json);

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        multipartBodyBuilder.part("tpkgOutApiDto", json, MediaType.APPLICATION_JSON);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);
        multipartBodyBuilder.part("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName, MediaType.TEXT_PLAIN);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);
        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }

        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("passEnvelopeToShell2: result '{}'", result);
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", result.getMessage()));
        }

        // The created package id as text.
        return result.getData().toString();
    }

    /**
     * Создание документа пакета ТА
     *
     * @param tpkgOutApiDto             реквизиты ТА
     * @param innerFilePath             zip файл с данными ИА
     * @param lkEpvvConnectionParamsName Наименование параметров подключения к ЛК ЕПВВ
     * @return ид документа пакета ТА
     */
    public Integer createTpkgOut(TpkgOutApiDto tpkgOutApiDto, String innerFilePath, String lkEpvvConnectionParamsName) throws Exception {
        log.trace("createTpkgOut: tpkgOutApiDto '{}' innerFilePath '{}' lkEpvvConnectionParamsName '{}'", tpkgOutApiDto, innerFilePath, lkEpvvConnectionParamsName);

        // Posts to the create endpoint; the package is created but not sent.
        URI uri = configService.makeShellUri("/tpkgout-api/create");

        StringWriter stringWriter = new StringWriter();
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutApiDto);
        String json = stringWriter.toString();

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        multipartBodyBuilder.part("tpkgOutApiDto", json, MediaType.APPLICATION_JSON);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);
        multipartBodyBuilder.part("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName, MediaType.TEXT_PLAIN);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);
        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }

        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new CreateTpkgException(String.format("Ошибка при создании файла ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("createTpkgOut: result '{}'", result);
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new CreateTpkgException(String.format("Ошибка при передаче и отправке ТА. %s", result.getMessage()));
        }

        // The id is parsed as an integer, so a non-numeric answer throws NumberFormatException.
        return Integer.valueOf(result.getData().toString());
    }

    /**
     * Добавление файл(а) ИА в ТА
     *
     * @param tpkgOutId           ид документа ТА
     * @param tpkgOutFileApiDtoList реквизиты файла(ов) ТА
     * @param innerFilePath       zip файл с данными ИА
     */
    public String addInnerFile(Integer tpkgOutId, List<TpkgOutFileApiDto> tpkgOutFileApiDtoList, String innerFilePath) throws Exception {
        log.trace("addInnerFile: tpkgOutId '{}' tpkgOutFileApiDtoList '{}' innerFilePath '{}'", tpkgOutId, tpkgOutFileApiDtoList, innerFilePath);

        // Adds files to an existing package; the DTO list is sent as JSON next to the package id.
        URI uri = configService.makeShellUri("/tpkgout-api/inner-file");

        // список реквизитов файлов передаётся частью запроса в виде JSON
        StringWriter stringWriter = new StringWriter();
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutFileApiDtoList);
        String json = stringWriter.toString();
        log.info("addInnerFile: json '{}'", json);

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        multipartBodyBuilder.part("tpkgOutId", tpkgOutId);
        multipartBodyBuilder.part("tpkgOutFileApiDto", json, MediaType.APPLICATION_JSON);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);

        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new AddInnerFileException(String.format("Ошибка при добавлении АФ в ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("addInnerFile: result '{}'", result);
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new AddInnerFileException(String.format("Ошибка при добавлении АФ в ТА. %s", result.getMessage()));
        }

        // Data returned on success, as text.
        return result.getData().toString();
    }

    /**
     * Packs and sends an outgoing package, or only sends it when onlySend is true. It uses the
     * async order endpoints for CAB with async sending, or whenever buffering is on, and polls the
     * order until it finishes. A non-zero result code becomes FatalErrorException (1),
     * FormErrorException (3) or SendErrorException (otherwise, and always for onlySend); on
     * success the data is returned as JSON.
     */
    public String packTpkgOutAndSend(Integer tpkgOutId, Integer dispatchMethod, String subject, String routeOut, String lkEpvvConnectionParamsName, boolean onlySend, CommKind commKind, Supplier<Boolean> isRunning) throws Exception {
        // Async for CAB when asyncSendingUse is on; buffering forces async for every kind.
        boolean asyncUse = commKind.equals(CommKind.CAB) ? asyncSendingUse : false;
        if (requestResultBufferingUse) {
            asyncUse = true;
        }
        URI uri;
        if (asyncUse) {
            uri = configService.makeShellUri(onlySend ? "/orders/tpkgout-api/send" : "/orders/pack-send");
        } else {
            uri = configService.makeShellUri(onlySend ? "/tpkgout-api/send" : "/tpkgout-api/pack-send");
        }
        log.trace("packTpkgOutAndSend: uri '{}'", uri);

        // Null values are still added, so the shell gets every key.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("tpkgOutId", tpkgOutId);
        map.add("dispatchMethod", dispatchMethod);
        map.add("subject", subject);
        map.add("routeOut", routeOut);
        map.add("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName);
        log.info("packTpkgOutAndSend: map '{}'", map);

        Result result;
        if (asyncUse) {
            try {
                if (deltaTokenUse) {
                    HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();

                    HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                    result = new RestTemplate().exchange(uri, HttpMethod.POST, request, Result.class).getBody();

                } else {
                    // This path sends the map with no delta-token headers.
                    result = securityService.getRestTemplate().postForEntity(uri, map, Result.class).getBody();
                }
            } catch (HttpServerErrorException e) {
                log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
                if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                    throw new ServiceUnavailableException(e.getResponseBodyAsString());
                } else {
                    throw new CreateOrderException(e.getResponseBodyAsString());
                }
            }
            log.trace("packTpkgOutAndSend: result '{}'", result);

            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            // A started order comes back as a map, turned through JSON into AsyncOrder to get its
            // id.
            if (result.getData() != null && result.getResultCode() == 0) {
                Map<String, Object> asyncOrderMap = mapper.convertValue(result.getData(), Map.class);
                log.trace("packTpkgOutAndSend: asyncOrderMap '{}'", asyncOrderMap);
                String asyncOrderJson = new Gson().toJson(asyncOrderMap);
                AsyncOrder asyncOrder = mapper.readValue(asyncOrderJson, AsyncOrder.class);
                Long orderId = asyncOrder.getId();

                log.trace("packTpkgOutAndSend: orderId '{}'", orderId);

                // poll the order state until it leaves states 0 and 1
                int i = 0;
                // Polls every asyncSendingInterval seconds with no upper bound; from the fourth
                // pass a stopped processor ends the wait with ProcessStopException, which
                // answerHandler turns into UNKNOWN. With 5 seconds the first stop check comes
                // after 15 seconds.
                while (true) {
                    if (++i > 3 && !isRunning.get()) {
                        throw new ProcessStopException(String.format("Не удалось получить результат исполнения асинхронной заявки с ИД %s за время ожидания %s", orderId, utilityProcessService.getTime(asyncSendingInterval * (i - 1))));
                    }
                    Thread.sleep(asyncSendingInterval * 1000L);
                    try {
                        Map<String, Object> asyncOrderMap1 = checkOrderStatus(orderId);
                        Integer stateId = (Integer) mapper.convertValue(asyncOrderMap1.get("orderState"), Map.class).get("id");

                        log.trace("packTpkgOutAndSend: stateId '{}'", stateId);

                        if (stateId == 0 || stateId == 1) {
                            continue;
                        }

                        String resultJson = asyncOrderMap1.get("result").toString();
                        log.trace("packTpkgOutAndSend: resultJson '{}'", resultJson);
                        result = mapper.readValue(resultJson, Result.class);
                        log.info("packTpkgOutAndSend: result '{}'", result);
                        break;
                    } catch (Exception e) {
                        // Any failure while reading the order, parse errors included, becomes
                        // OrderStatusException.
                        throw new OrderStatusException(e.getMessage());
                    }
                }
            } else {
                throw new SendErrorException(String.format("%s. %s", TpkgOutStatus.SEND_ERROR.getName(), result.getMessage()));
            }
        } else {
            try {
                if (deltaTokenUse) {
                    HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();

                    HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                    result = new RestTemplate().exchange(uri, HttpMethod.POST, request, Result.class).getBody();

                } else {
                    result = securityService.getRestTemplate().postForEntity(uri, map, Result.class).getBody();
                }
            } catch (HttpServerErrorException e) {
                log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
                if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                    throw new ServiceUnavailableException(e.getResponseBodyAsString());
                } else {
                    throw new SendErrorException(e.getResponseBodyAsString());
                }
            }
            log.info("packTpkgOutAndSend: result '{}'", result);
        }

        // Result code 0 returns the data as JSON; every other code throws.
        if (result.getResultCode() == 0) {
            return new Gson().toJson(result.getData());
        } else {
            log.error(result.getMessage());
            if (onlySend) {
                throw new SendErrorException(String.format("%s. %s", TpkgOutStatus.SEND_ERROR.getName(), result.getMessage()));
            } else {
                if (result.getResultCode() == 1) {
                    throw new FatalErrorException(String.format("%s. %s", TpkgOutStatus.FATAL_ERROR.getName(), result.getMessage()));
                } else if (result.getResultCode() == 2) {
                    throw new SendErrorException(String.format("%s. %s", TpkgOutStatus.SEND_ERROR.getName(), result.getMessage()));
                } else if (result.getResultCode() == 3) {
                    throw new FormErrorException(String.format("%s. %s", TpkgOutStatus.FORM_ERROR.getName(), result.getMessage()));
                } else {
                    throw new SendErrorException(String.format("Ошибка при отправке ТА. %s", result.getMessage()));
                }
            }
        }
    }

    public TpkgOutApiDto getPackageInfo(Integer id) throws Exception {
        // Reads the package by id; only 5xx replies are mapped, to PackageInfoException.
        URI uri = configService.makeShellUri("/tpkgout-api/{id}", null, Map.of("id", id.toString()));
        log.trace("getPackageInfo: uri '{}'", uri);

        TpkgOutApiDto result;
        try {
            if (deltaTokenUse) {
                HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
                result = new RestTemplate().exchange(uri, HttpMethod.GET, request, TpkgOutApiDto.class).getBody();

            } else {
                result = securityService.getRestTemplate().getForObject(uri, TpkgOutApiDto.class);
            }

        } catch (HttpServerErrorException e) {
            log.error(e.getResponseBodyAsString());
            throw new PackageInfoException("Ошибка при получении данных об упаковке");
        }
        log.info("getPackageInfo: result '{}'", result);
        return result;
    }

    private void saveTpkgInIdInDb(List<Integer> tpkgIdList, Integer intId, String itvId, CommKind commKind) {
        for (Integer tpkgId : tpkgIdList) {
            // In buffering or CAB mode the stream is taken from characters 5-6 of the package file
            // name, lower-cased, so FOIVMZ_2A_... gives mz; otherwise the caller's stream id is
            // stored.
            if (requestResultBufferingUse || commKind.equals(CommKind.CAB)) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.registerModule(new JavaTimeModule());
                try {
                    List<TpkgInApiDto> tpkgInApiDtoList = mapper.readValue(
                            new Gson().toJson(getProcessResult(tpkgId)),
                            new TypeReference<List<TpkgInApiDto>>() {
                            });
                    if (!tpkgInApiDtoList.isEmpty() && !tpkgInApiDtoList.get(0).getTpkgInFileApiDtoList().isEmpty()) {
                        processingTpkgInRepository.save(new ProcessingTpkgIn(tpkgId, tpkgInApiDtoList.get(0).getFileName().toLowerCase().substring(4, 6), intId, new Date(), TpkgInStatus.RECEIVED.getId(), null));
                    } else {
                        String errMsg = String.format("Не удалось получить информацию об упаковке (ИД = %s)", tpkgId);
                        log.error(errMsg);
                    }
                } catch (Exception e) {
                    // A failure skips only this id.
                    log.error(e.getMessage());
                }
            } else {
                processingTpkgInRepository.save(new ProcessingTpkgIn(tpkgId, itvId, intId, new Date(), TpkgInStatus.RECEIVED.getId(), null));
            }
        }
    }

    private Set<String> getProcessableItvIds(String strId) {
        Set<String> processableItvIds = new HashSet<>();
        for (BankActiveItvDto bankActiveItvDto : banksActiveItvDtosProvider.getBanksActiveItvDtos()) {
            // Only the first unblocked branch with this id is used; a stream qualifies when used
            // and active and not suspended for incoming.
            if (bankActiveItvDto.getStrId().equals(strId) && !bankActiveItvDto.isBlocked()) {
                for (AbstractMap.SimpleEntry<String, Map<String, Object>> itvEntry : bankActiveItvDto.getItvList()) {
                    Map<String, Object> itvFlags = itvEntry.getValue();
                    if (Boolean.TRUE.equals(itvFlags.get("used"))
                            && Boolean.TRUE.equals(itvFlags.get("active"))
                            && !Boolean.TRUE.equals(itvFlags.get("suspendedIn"))
                    ) {
                        FoivItv itv = FoivItv.jsonIdToItv(itvEntry.getKey());
                        if (itv != null) {
                            processableItvIds.add(itv.getId());
                        }
                    }
                }
                break;
            }
        }
        return processableItvIds;
    }

    private List<Integer> receiveTA(FoivItv itvIn, String strId, List<String> types, ReceiveReq receiveReq, String lkEpvvConnectionParamsName, Supplier<Boolean> isRunning) throws Exception {
        // Key type is the receipt sign key for the request's system.
        KeyType keyType = itvIn.getKvitSignKey(receiveReq.getSYSTU());
        return receiveTA(itvIn, strId, types, receiveReq, lkEpvvConnectionParamsName, keyType, isRunning);
    }

    private List<Integer> receiveTA(FoivItv itvIn, String strId, List<String> types, ReceiveReq receiveReq, String lkEpvvConnectionParamsName, KeyType keyType, Supplier<Boolean> isRunning) throws Exception {
        // CAB and buffering requests share the shell's order queue, so they are serialised per
        // branch and key type.
        if (receiveReq.getKIND().equals(CommKind.CAB) || requestResultBufferingUse) {
            // one fair lock per strId and key type serialises receiving
            final ReentrantLock lock = receiveTALocksByStrIdKeyType.computeIfAbsent((strId == null ? "" : strId) + "_" + keyType.name(), id -> new ReentrantLock(true));
            // tryLock first; if held, waits interruptibly, and an interrupt restores the flag and
            // returns an empty list.
            if (!lock.tryLock()) {
                log.debug("receiveTA: ожидание блокировки strId '{}' keyType '{}'", strId, keyType);
                try {
                    lock.lockInterruptibly();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Collections.emptyList();
                }
            }
            try {
                return receiveTA0(itvIn, strId, types, receiveReq, lkEpvvConnectionParamsName, keyType, isRunning);
            } finally {
                // Released even when receiving throws.
                lock.unlock();
            }
        } else {
            return receiveTA0(itvIn, strId, types, receiveReq, lkEpvvConnectionParamsName, keyType, isRunning);
        }
    }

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
		// Key stored with each new order, so requestHandler can find it later.
		String orderGroupKey = String.join(
				"_",
				itvIn.getId(),
				receiveReq.getREGNOM(),
				receiveReq.getDEPNOM(),
				keyType.name());

		log.trace("receiveTA: itvIn '{}' strId '{}' types '{}' receiveReq '{}'", itvIn, strId, types, receiveReq);
		String REGNOM = StringUtils.leftPad(receiveReq.getREGNOM(), 4, '0');
		String DEPNOM = StringUtils.leftPad(receiveReq.getDEPNOM(), 4, '0');
		//Асинхронное получение по настройке только для ЛК, в режиме буферизации - всегда
		boolean asyncUse = receiveReq.getKIND().equals(CommKind.CAB) ?
				asyncReceivingUse : false;

		// Buffering always uses async orders; otherwise only CAB with async receiving.
		if (requestResultBufferingUse) {
			asyncUse = true;
		}

		Map<String, String> params = new HashMap<>();

		//В режиме ЛК или буферизации начало периода зависит от даты последнего запроса на длительный интервал
		if (receiveReq.getKIND().equals(CommKind.CAB) || requestResultBufferingUse) {
			// Key of long-interval request dates: registration and branch numbers and key type.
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
			// Compares by day: if a long request already ran today, only the last
			// messageReceivingInterval hours, at most 720, are requested; the first request of the
			// day goes back a week.
			if (lastLongIntervalRequestDate != null && lastLongIntervalRequestDate.equals(DateUtil.fromDate(new Date()))) {
				//Запрос на длительный интервал сегодня уже был, сужаем период до заданного интервала
				params.put("dateCreateFrom", LocalDateTime.now().minusHours(Math.min(messageReceivingInterval, 720)).format(DateTimeFormatter.ISO_DATE_TIME));
			} else {
				//Первый за день запрос выполняется на неделю
				longIntervalRequestDateMap.put(groupKey, new Date());
				params.put("dateCreateFrom", LocalDateTime.now().minusHours(IntervalTypes.WEEK.getInterval().intValue()).format(DateTimeFormatter.ISO_DATE_TIME));
			}
		} else {
			// Other kinds request the last month.
			params.put("dateCreateFrom", LocalDateTime.now().minusMonths(1).format(DateTimeFormatter.ISO_DATE_TIME));
		}
		params.put("dateCreateTo", LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
		params.put("taskId", "3");
		params.put("typeId", "4");

		// Receive method is 1 for DIR, 3 for CAB and 2 otherwise; CAB uses the LK in route, others
		// the incoming directory.
		params.put("receiveMethodId", receiveReq.getKIND().equals(CommKind.DIR) ? "1" : receiveReq.getKIND().equals(CommKind.CAB) ? "3" : "2");
		params.put("route", receiveReq.getKIND().equals(CommKind.CAB) ? this.batchLkRouteIn : receiveReq.getDIR_IN());
		params.put("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName);

		List<String> prefixes = new ArrayList<>();
		//Для одного вида тела - префикс по ИТВ филиала
		if (types.size() == 1) {
			// One type: one prefix for this stream, such as FOIVMZ_2A_00420000.
			StringBuilder prefix = new StringBuilder();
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
			// Several types: prefixes for every processable stream of the branch that qualifies.
			log.trace("receiveTA: processableItvIds '{}'", processableItvIds);
			for (FoivItv itv : FoivItv.usedValues()) {
				for (String type : types) {
					// O is only for XZ; since O is last in the type list, break skips just O for
					// other streams.
					if (type.equals("O") && itv != FoivItv.ITV_XZ) {
						break;
					}
					CommKind commKind = profileParService.getItvKindPar(strId, itv, ItvPar.KIND);
					// An ITV qualifies only if it has a KIND set, is CAB (or buffering is on),
					// signs receipts with the requested key type, and is processable for the
					// branch.
					if (commKind != null && (commKind.equals(CommKind.CAB) || requestResultBufferingUse) &&
							itv.getKvitSignKey(receiveReq.getSYSTU()) == keyType &&
							processableItvIds.contains(itv.getId())) {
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

		// No qualifying streams: nothing is requested.
		if (prefixes.isEmpty()) {
			log.warn(String.format("Для филиала %s не определены обрабатываемые виды ИТВ для получения файлов ТА", strId));
			return new ArrayList<>();
		} else {
			if (prefixes.size() == 1) {
				params.put("prefix", prefixes.get(0));
			} else {
				params.put("prefixes", String.join(",", prefixes));
			}
		}

		//Основной ключ выбирается по типу ключа, дополнительный - другой из пары
		params.put("keyName", keyType == KeyType.KEYTU ? receiveReq.getSIGNTU() : receiveReq.getSIGNFOIV());
		// Main key by key type, the other one as additional key.
		params.put("additionalKeyName", keyType == KeyType.KEYTU ? receiveReq.getSIGNFOIV() : receiveReq.getSIGNTU());

		log.info("receiveTA: params '{}'", params);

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
				// Records the request time for this registration and branch numbers.
				receiveRequestDateMap.put(
						String.join("_", receiveReq.getREGNOM(), receiveReq.getDEPNOM()),
						new Date());
				log.trace("receiveTA: receiveRequestDateMap '{}'", receiveRequestDateMap);
			} catch (HttpServerErrorException e) {
				log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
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
				Map<String, Object> m = mapper.convertValue(result.getData(), Map.class);
				String resultAsJson = new Gson().toJson(m);
				AsyncOrder asyncOrder = mapper.readValue(resultAsJson, AsyncOrder.class);
				Long orderId = asyncOrder.getId();

				// Saved before polling, so if polling gives up, requestHandler's next run can
				// collect the result.
				processingAsyncOrderRepository.save(
						new ProcessingAsyncOrder(orderId, orderGroupKey, new Date())
				);
				log.trace("receiveTA: orderId '{}' saved in DB", orderId);

				// At most asyncStatusAttemptCount polls, asyncReceivingInterval seconds apart;
				// with 3 and 5 it gives up after 15 seconds and returns an empty list, leaving the
				// order saved.
				int i = 0;
				while (true) {
					i++;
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
						// Finished orders are removed from the table.
						processingAsyncOrderRepository.deleteByOrderId(orderId);
						Object resultAttr = m.get("result");
						if (resultAttr != null) {
							String resultJson = resultAttr.toString();
							log.trace("receiveTA: resultJson '{}'", resultJson);
							result = mapper.readValue(resultJson, Result.class);
							log.trace("receiveTA: result '{}'", result);
						} else {
							// A finished order without a result is treated as code 0 with a
							// message.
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

		// Returns the package ids, or an empty list on an error code or missing data.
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
		// Reads an order by id; only 5xx replies are mapped, to OrderStatusException.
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
		return (Map<String, Object>) mapper.convertValue(result.getData(), Map.class);
	}

	/**
	 * Скачивание файла ТА
	 * @param id - идентификатор файла ТА
	 * @return запрашиваемый ответ
	 */
	public ResponseEntity<Resource> downloadTA(Integer id) {
		final Instant start = Instant.now();

		// Downloads one package by id; other client errors propagate to the caller.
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
		log.info(String.format("Время выгрузки файла %s: {}", resource.getHeaders().getContentDisposition().getFilename()), DurationFormatUtils.formatDuration(
				duration.toMillis(), "HH:mm:ss.SSS", true
		));

		// An empty body or a status other than 200 returns null, which requestHandler handles.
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
		// Reads one package's processing result; 5xx replies, an error code or missing data throw
		// ProcessResultException.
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
		if (result.getData() == null || result.getResultCode() != 0) {
			throw new ProcessResultException(String.format("Ошибка при получении результата обработки ТА. %s", result.getMessage()));
		}
		return (List<TpkgInApiDto>) result.getData();
	}

    public List<TpkgOutFileApiDto> getReceiptStatus(Integer tpkgInId, String receiptFileName) throws Exception {
        log.info("getReceiptStatus: tpkgInId '{}' receiptFileName '{}'", tpkgInId, receiptFileName);

        // Finds the outgoing files a receipt refers to, by package id and receipt name.
        URI uri = configService.makeShellUri(
                "/tpkgout-api/tpkgoutfile",
                Map.of("tpkgInId", tpkgInId.toString(),
                        "receiptFileName", receiptFileName));

        Result result;
        try {
            if (deltaTokenUse) {
                HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
                result = new RestTemplate().exchange(uri, HttpMethod.GET, request, Result.class).getBody();
            } else result = securityService.getRestTemplate().getForObject(uri, Result.class);
        } catch (HttpServerErrorException e) {
            log.error(e.getResponseBodyAsString());
            throw new ProcessResultException("Ошибка при получении результата обработки ТА");
        }
        log.info("getReceiptStatus: result '{}'", result);
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        if (result.getData() != null && result.getResultCode() == 0) {
            String tpkgOutFileApiDtoListJson = new Gson().toJson(result.getData());
            log.trace("getReceiptStatus: tpkgOutFileApiDtoListJson '{}'", tpkgOutFileApiDtoListJson);
            TypeReference<List<TpkgOutFileApiDto>> typeReference = new TypeReference<>() {
            };
            List<TpkgOutFileApiDto> tpkgOutFileApiDtoList = mapper.readValue(tpkgOutFileApiDtoListJson, typeReference);
            log.trace("getReceiptStatus: tpkgOutFileApiDtoList '{}'", tpkgOutFileApiDtoList);
            return tpkgOutFileApiDtoList;
        } else {
            // Returns null when nothing is found; requestHandler treats null as an empty list.
            log.warn(String.format("Для квитанции %s не удалось найти АФ, указанный в квитанции", receiptFileName));
            return null;
        }
    }

    public byte[] execCryptoOrders(List<CryptoOrder> cryptoOrders, String archiveFilePath) throws Exception {
        log.trace("execCryptoOrders: cryptoOrders '{}' archiveFilePath '{}'", cryptoOrders, archiveFilePath);
        // Posts the orders list and the archive; the response body is the processed archive.
        URI uri = configService.makeShellUri("/crypto/signatura/orders");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("cryptoOrdersInnerFiles", cryptoOrders);
        map.add("archive", new FileSystemResource(archiveFilePath));
        log.debug("execCryptoOrders: uri '{}' map '{}'", uri, map);
        ResponseEntity<String> responseEntityStr;
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else
                throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + responseEntityStr.getBody());
        }
        // A result header other than 0 holds a Base64 error text that is decoded and thrown.
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + decodedString);
        } else {
            // ISO-8859-1 maps each character 0-255 back to one byte, rebuilding the binary body.
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public byte[] signFile(String filePath, String keyName) throws Exception {
        // Posts a file and key name; the response body is the signed file.
        URI uri = configService.makeShellUri("/crypto/signatura/signed");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("keyName", keyName);
        map.add("file", new FileSystemResource(filePath));
        log.debug("signFile: uri '{}' map '{}'", uri, map);
        ResponseEntity<String> responseEntityStr;
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else
                throw new SignErrorException("Ошибка при попытке подписания ЭС. " + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SignErrorException("Ошибка при попытке подписания ЭС. " + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new SignErrorException("Ошибка при попытке подписания ЭС. " + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new SignErrorException("Ошибка при попытке подписания ЭС. " + decodedString);
        } else {
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public byte[] unsignFile(String filePath, String keyName) throws Exception {
        // Posts a file and key name; the response body is the file without its signature.
        URI uri = configService.makeShellUri("/crypto/signatura/unsigned");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("keyName", keyName);
        map.add("file", new FileSystemResource(filePath));
        log.info("unsignFile: map '{}'", map)   ;
        ResponseEntity<String> responseEntityStr;
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else
                throw new UnsignErrorException("Ошибка при попытке снятия КА. " + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new UnsignErrorException("Ошибка при попытке снятия КА. " + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new UnsignErrorException("Ошибка при попытке снятия КА. " + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new UnsignErrorException("Ошибка при попытке снятия КА. " + decodedString);

        } else {
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Encrypts for the given recipients; gzip is passed to the shell.
     */
    public byte[] encryptFile(String filePath, String keyName, String recipientsCertificates, boolean gzip) throws Exception {
        return cryptFile(filePath, keyName, recipientsCertificates, gzip, true);
    }

    /**
     * Decrypts with the given key.
     */
    public byte[] decryptFile(String filePath, String keyName, String recipientsCertificates, boolean gzip) throws Exception {
        return cryptFile(filePath, keyName, recipientsCertificates, gzip, false);
    }

    public byte[] cryptFile(String filePath, String keyName, String recipientsCertificates, boolean gzip, boolean encrypt) throws Exception {
        // One endpoint for encryption, another for decryption; the message names the operation.
        URI uri = encrypt ? configService.makeShellUri("/crypto/signatura/encrypted") : configService.makeShellUri("/crypto/signatura/decrypted");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("keyName", keyName);
        map.add("recipientsCertificates", recipientsCertificates);
        map.add("gzip", gzip);
        map.add("file", new FileSystemResource(filePath));
        log.info("cryptFile: encrypt '{}' map '{}'", encrypt, map);
        ResponseEntity<String> responseEntityStr;
        String message = String.format("Ошибка при попытке %s ЭС. ", encrypt ? "шифрования" : "расшифрования");
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else throw new CryptErrorException(message + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new CryptErrorException(message + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new CryptErrorException(message + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new CryptErrorException(message + decodedString);

        } else {
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public String getInitialToken() {
        // Always goes through the security service's template, since the delta token is what it
        // fetches; returns null on any failure.
        URI uri = configService.makeShellUri("/plugin-manager/initial-token", Map.of("pluginName", "delta-foiv"));
        Result result;
        try {
            result = securityService.getRestTemplate().getForObject(uri, Result.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Ошибка при получении начального Дельта-токена. %s", e.getResponseBodyAsString()));
            return null;
        }
        // сам токен в журнал не пишется
        log.info("getInitialToken: resultCode '{}'", result.getResultCode());

        if (result.getData() != null && result.getResultCode() == 0) {
            return (String) result.getData();
        } else {
            log.error(String.format("Ошибка при получении начального Дельта-токена. %s", result.getMessage()));
            return null;
        }
    }

    /**
     * @return true, если файл является томом многотомного ARJ-архива (расширение вида .Axx)
     * либо файлом .arj, для которого в том же каталоге списка есть тома с тем же именем.
     */
    private boolean belongsToMultiVolumeArchive(DataFileInfo dataFileInfo, List<DataFileInfo> fileList) {
        String currentExt = FilenameUtils.getExtension(dataFileInfo.getFileName());

        // A volume extension such as A01 or a02 counts as part of a set.
        if (isArjVolumeExtension(currentExt)) return true;

        if (currentExt.equalsIgnoreCase("arj")) {
            String baseName = FilenameUtils.removeExtension(dataFileInfo.getFileName());

            // An .arj file is the head of a set when a volume with the same base name and path is
            // in the list.
            return fileList.stream().anyMatch(f ->
                    f != dataFileInfo
                            && Objects.equals(f.getFilePath(), dataFileInfo.getFilePath())
                            && FilenameUtils.removeExtension(f.getFileName()).equals(baseName)
                            && isArjVolumeExtension(FilenameUtils.getExtension(f.getFileName()))
            );
        }
        return false;
    }

    private boolean isArjVolumeExtension(String ext) {
        // Two digits after a, case-insensitive: A01 and a99 match, ARJ does not.
        return ext != null && ext.matches("(?i)a\\d{2}");
    }
}
