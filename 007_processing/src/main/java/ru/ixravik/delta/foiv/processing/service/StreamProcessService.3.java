package ru.ixravik.delta.foiv.processing.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.dto.User;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.repo.FilesIn;
import ru.ixravik.delta.foiv.common.repo.FilesInRepository;
import ru.ixravik.delta.foiv.common.repo.FilesOut;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrder;
import ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrderRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.dto.CheckReq;
import ru.ixravik.delta.foiv.processing.dto.PacketStat;
import ru.ixravik.delta.foiv.processing.dto.ReceiveReq;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.EventName;
import ru.ixravik.delta.foiv.processing.enums.FileInTypes;
import ru.ixravik.delta.foiv.processing.enums.FileKvitProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlInProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlOutProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.ProcessResult;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgInStatus;
import ru.ixravik.delta.foiv.processing.exception.ProcessStopException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.model.ConfirmInfo;
import ru.ixravik.delta.foiv.processing.model.CryptOperEnum;
import ru.ixravik.delta.foiv.processing.model.CryptParams;
import ru.ixravik.delta.foiv.processing.model.CryptoOrder;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.processing.model.ProcessInfo;
import ru.ixravik.delta.foiv.processing.model.TpkgInApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgInFileApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutFileApiDto;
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
	private ProcessingJournalRepository processingJournalRepository;
	
	@Autowired
	private FilesInRepository filesInRepository;
	
	@Autowired
	private FilesOutRepository filesOutRepository;
	
	@Autowired
	private ProcessingTpkgInRepository processingTpkgInRepository;
	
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
	
	@Autowired
	private ProcessService processService;
	
	// Признак криптообработки содержимого входящего пакета
	@Value("${delta.foiv.sign.inpackage.content.use:true}")
	private boolean signInPackageContentUse;
	
	// Признак криптообработки входящего пакета
	@Value("${delta.foiv.sign.inpackage.use:true}")
	private boolean signInPackageUse;
	
	// Использовать пакетную схему криптообработки на вход
	@Value("${foiv.batch.crypto.processing.in:true}")
	private boolean batchCryptoProcessingIn;
	
	// Требуется получение статуса приема/обработки документа по инициативе ТУ
	@Value("${foiv.receipt.status.get:true}")
	private boolean receiptStatusGet;
	
	// Использовать механизм буферизации результатов запроса на прием ТА
	@Value("${foiv.request.result.buffering.use:false}")
	private boolean requestResultBufferingUse;
	
	// Проверять наличие неисполненных запросов для загрузки ТА по заданной группе
	@Value("${foiv.unexecuted.request.receiving.check:false}")
	private boolean unexecutedRequestReceivingCheck;
	
	private static final List<String> TA_TYPE_LIST;
	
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

		String regNom, depNom;
		SystemTu sysTu;
		CommKind commKind;
		String dirIn, signFoiv, signTu, routeTaIn, dirTaIn, mailTaIn;
		boolean receiveDir;
		boolean receiveMail;
		
		log.info("requestHandler started: itvIn '{}' strId '{}' signInPackageContentUse '{}' signInPackageUse '{}'", itvIn, strId, signInPackageContentUse, signInPackageUse);
		
		// Доступ к параметрам ИТВ в профиле
		try {
			regNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.REGNOM).toString(), 4, '0');
			depNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.DEPNOM).toString(), 4, '0');
			sysTu = profileParService.getBankSysSystemTuPar(strId, BankSysPar.SYSTU);
			commKind = profileParService.getItvKindPar(strId, itvIn, ItvPar.KIND);
			dirIn = profileParService.getCommItvPar(strId, itvIn, ItvDir.DIR_IN);
			signFoiv = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIV);
			signTu = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTU);
			// Для заданного потока используется персональный ключ ТУ-ЕПВВ
			if (itvIn == FoivItv.ITV_SA) {
				if(!profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIVSA).isEmpty()) {
					signFoiv = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIVSA);
				}
				if(!profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTUSA).isEmpty()) {
					signTu = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTUSA);
				}
			}
			routeTaIn = profileParService.getItvStringPar(strId, itvIn, ItvPar.ROUTETAIN);
			dirTaIn = profileParService.getItvStringPar(strId, itvIn, ItvPar.DIRTAIN);
			mailTaIn = profileParService.getItvStringPar(strId, itvIn, ItvPar.MAILTAIN);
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
			intId = utilityProcessService.getIntId(strId);
		} catch (BankIdCheckException e) {
			log.error(e.getMessage());
			String msg = String.format("Поток %s", itvIn.getId());
			Long actionId = loggerService.logActionBegin(PluginActions.FOIV_REQUEST_PROCESS, msg);
			loggerService.logEvent(actionId, String.format("Ошибка получения целочисленного идентификатора филиала по строковому идентификатору. %s", e.getMessage()), this.getClass().getName(), EventStates.ACTION_ERROR);
			loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
			return;
		}
		String maskInfo = "^[FOIVfoiv]{4}[A-Za-z0-9]{2}_2[AKOako]{1}_\\d{8}_[A-Za-z0-9]{32}$";
		String tempFilePath = configService.getPathDir(FoivDir.TEMP).toString() + File.separator + UUID.randomUUID().toString().replace("-", "");
		
		// Принятые, но еще не обработанные пакеты с ТА
		List<Integer> tpkgIdList;
		if (intId == null) {
			tpkgIdList = processingTpkgInRepository.getTpkgIdList(itvIn.getId(), TpkgInStatus.RECEIVED.getId());
		} else {
			tpkgIdList = processingTpkgInRepository.getTpkgIdList(itvIn.getId(), TpkgInStatus.RECEIVED.getId(), intId);
		}
		log.debug("requestHandler: tpkgIdList #1 '{}'", tpkgIdList);

		Instant start = Instant.now();
		Duration duration = null;
		
		ReceiveReq receiveReqDir = null;
		ReceiveReq receiveReqMail = null;
		
		// Список пакетов, начат, но не выполнен процесс отложенной полной загрузки асинхронного запроса
		List<Integer> rePolledTpkgIdList = new ArrayList<>();
		
		String orderGroupKey = String.join("_", itvIn.getId(), regNom, depNom, itvIn.getKvitSignKey(sysTu).name());
		List<ProcessingAsyncOrder> asyncOrderList = processingAsyncOrderRepository.findByGroupKey(orderGroupKey);
		log.trace("requestHandler: orderGroupKey '{}' asyncOrderList '{}'", orderGroupKey, asyncOrderList);
		
		// Выполнение фактического получения результатов выполнения отложенной полной загрузки
		for (ProcessingAsyncOrder asyncOrder : asyncOrderList) {
			Long orderId = asyncOrder.getOrderId();
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JavaTimeModule());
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
							rePolledTpkgIdList.addAll((List<Integer>) result.getData());
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		if (!rePolledTpkgIdList.isEmpty()) {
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

		if (tpkgIdList.isEmpty() && asyncOrderIdListIsEmpty) {
			start = Instant.now();
			
			ReceiveReq receiveReq = new ReceiveReq(regNom, depNom, sysTu, commKind, dirIn, signFoiv, signTu, null);
	
			if (receiveDir) {
				// Если форма обмена ИТВ не каталог, параметры выбираются из параметров ИТВ «Каталог»
				if (!commKind.equals(CommKind.DIR)) {
					receiveReqDir = new ReceiveReq(regNom, depNom, sysTu, CommKind.DIR, dirTaIn, signFoiv, signTu, null);
				}
			}
	
			if (receiveMail) {
				// Еcли форма обмена ИТВ не внешняя почта, параметры выбираются из параметров ИТВ «Внешняя почта»
				if (!commKind.equals(CommKind.MAIL)) {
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
				
				if (!isRequestResultBuffering && !isCab) {	
					tpkgIdList = receiveTA(itvIn, strId, Arrays.asList("A"), receiveReq, routeTaIn, isRunning);
				} else {
					tpkgIdList = receiveTA(itvIn, strId, TA_TYPE_LIST, receiveReq, routeTaIn, isRunning);
				}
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
			
			tpkgIdList.addAll(tpkgIdList1);
			tpkgIdList.addAll(tpkgIdList2);
			tpkgIdList.addAll(tpkgIdList3);
			log.trace("requestHandler: tpkgIdList #2 '{}'", tpkgIdList);
		}
		
		int packFileCnt;
		long packFileSize;
		long packSize;
		long packTime;
		if (tpkgIdList.isEmpty()) {
			if(duration == null) {
				duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
			}
			// Отображение статистики по пакету, по которому обработка не проводилась
			addNoPacketStat.accept(duration.toMillis());
			return;
		}
		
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
			processingTpkgInRepository.updateTpkgName(tpkgId, resource.getHeaders().getContentDisposition().getFilename());
			
			start = Instant.now();
			
			File uploadedFile = new File(tempFilePath, resource.getHeaders().getContentDisposition().getFilename());
			
			try {
				Path tempDirPath = Paths.get(tempFilePath).toAbsolutePath().normalize();
				Path uploadedFilePath = uploadedFile.toPath().toAbsolutePath().normalize();
				if (!uploadedFilePath.startsWith(tempDirPath) || uploadedFilePath.equals(tempDirPath)) {
					throw new IOException(String.format("Имя файла ТА %s указывает за пределы временного каталога",
							resource.getHeaders().getContentDisposition().getFilename()));
				}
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
			
			DataFileInfo tpkgFileInfo = DataFileInfo.builder().itv(itvIn).itvId(itvIn.getId()).fileType(FileUtil.getFileExtUpper(uploadedFile.getName()))
					.fileName(uploadedFile.getName()).filePath(tempFilePath).fileLen(uploadedFile.length())
					.fileDate(new Date(uploadedFile.lastModified())).selected(true).build();
			log.trace("requestHandler: tpkgFileInfo '{}'", tpkgFileInfo);

			String msg = String.format("Поток %s\n%s", tpkgFileInfo.getItv().getId(), tpkgFileInfo.getFileName());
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
					
					for (String name : entryList) {
						packFileCnt = 0;
						packFileSize = 0;
						
						Instant start0 = Instant.now();
						
						String processResultInfo = null;
						
						String newDataFileName = null;
						
						loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.FILE_UNZIPPED.getName() + " " + name, this.getClass().getName(), EventStates.EXECUTED);
						String guid = UUID.randomUUID().toString().replace("-", "");
						File dataFile = new File(tempFilePath, name);

						DataFileInfo dataFileInfo = DataFileInfo.builder()
							.itv(itvIn)
							.itvId(itvIn.getId())
							.filePath(dataFile.getParent())
							.fileType(FileUtil.getFileExtUpper(name).substring(0, 3))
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
								List<TpkgInApiDto> tpkgInApiDtoList = mapper.readValue(new Gson().toJson(getProcessResult(tpkgId)),
										new TypeReference<List<TpkgInApiDto>>() {
										});
								if (!tpkgInApiDtoList.isEmpty() && !tpkgInApiDtoList.get(0).getTpkgInFileApiDtoList().isEmpty()) {
									Integer stateId = null;
									for (TpkgInFileApiDto tpkgInFileApiDto : tpkgInApiDtoList.get(0).getTpkgInFileApiDtoList()) {
										if (tpkgInFileApiDto.getFileName().equalsIgnoreCase(name)) {
											stateId = tpkgInFileApiDto.getStateId();
											processResultInfo = tpkgInFileApiDto.getResult();
										}
									}
									// Ошибка или отказ в обработке
									if (stateId == 1 || stateId == 4) {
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
								&& itvIn == FoivItv.ITV_CK 
								&& ((FilenameUtils.getExtension(dataFileInfo.getFileName()).equalsIgnoreCase("IES1") || dataFileInfo.getFileType().equalsIgnoreCase("TXT")) 
										&& sysTu.equals(SystemTu.PSD)
									|| (dataFileInfo.getFileType().equalsIgnoreCase("XML") && !dataFileInfo.getFileName().toUpperCase().startsWith("UVTU")))
								|| itvIn != FoivItv.ITV_CK && dataFileInfo.getFileType().equalsIgnoreCase("ARJ")
									&& itvIn.isEncryptIn(sysTu)) {
								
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
								KeyType fileSignKeyType;
								if ((itvIn == FoivItv.ITV_CK && dataFileInfo.getFileType().equalsIgnoreCase("IES1")) ||
										(itvIn != FoivItv.ITV_CK && !dataFileInfo.getFileType().equalsIgnoreCase("ARJ"))) {
									fileSignKeyType = itvIn.getKvitSignKey(sysTu);
								} else {
									fileSignKeyType = itvIn.getSignKey(sysTu, ItvDir.DIR_IN);
								}
								if (itvIn == FoivItv.ITV_SA) {
									if (dataFileInfo.getFileName().toUpperCase().startsWith("UVSA2")) {
										fileSignKeyType = KeyType.KEYFOIV;
									} else {
										fileSignKeyType = KeyType.KEYTU;
									}
								}
								// Для PSD по ИТВ NS файлы, начинающиеся с AFT_TU, подписаны ключом ТУ
								if (sysTu.equals(SystemTu.PSD) 
										&& itvIn == FoivItv.ITV_NS
										&& dataFileInfo.getFileName().toUpperCase().startsWith("AFT_TU")) {
									fileSignKeyType = KeyType.KEYTU;
								}
								String keyName = null;
								if (fileSignKeyType != null) {
									log.trace("requestHandler: Снятие КА с АФ ФОИВ (квитанции)...");
									
									try {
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

							if (dataFileInfo.getFileType().equalsIgnoreCase("ARJ") 
								|| (itvIn == FoivItv.ITV_XZ) && name.toUpperCase().startsWith("UVOS")) {
								// Обработки эл. сообщения типа ARJ на вход (архив),
								// состоящий из эл. сообщения(-ий) на вход (как правило, XML)
								
								// Автоматическое формирование подтверждений на АФ
								if (dataFileInfo.isSelected() && (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS) && ackUsed) {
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
								
								if (dataFileInfo.isSelected() && fileInfoList.isEmpty()) {
									dataFileInfo.setSelected(false);
									dataFileInfo.setComment(String.format("Ошибка обработки ЭС. Не удалось открыть архив %s", dataFileInfo.getFileName()));
								}
								
								// Проверка соответствия структуры наименований ЭС в составе пакета
								List<String> prefixXmlInList = new ArrayList<String>(Arrays.asList(dataFileInfo.getItv().getPrefixXmlIn().split(",")));
								List<String> prefixKvitList = new ArrayList<String>(Arrays.asList(dataFileInfo.getItv().getPrefixKvit().split(",")));
								
								// Проверка файлов в составе АФ
								if (dataFileInfo.isSelected()) {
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
											File original = new File(dataFileInfo.getFilePath() + File.separator + dataFileInfo.getFileName());
									        File copied = new File(innerFilePath.toString() + File.separator + dataFileInfo.getFileName());
											FileUtils.copyFile(original, copied);
										} catch (Exception e) {
											log.error(e.getMessage());
											dataFileInfo.setSelected(false);
											dataFileInfo.setComment("Ошибка копирования файла. " + e.getMessage());
										}
									}								
									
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
												
												File innerFile = new File(innerFilePath.toString(), innerFileInfo.getFileName());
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
														
														KeyType innerSignKeyType = itvIn.getContentSignKey(sysTu, ItvDir.DIR_IN);
														String keyName = (innerSignKeyType == KeyType.KEYTU) ? signTu : signFoiv;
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
											if (!cryptoOrders.isEmpty()) {
												// Пакетная крипообработка содержимого АФ
												
												log.info("requestHandler: Пакетная криптообработка содержимого АФ");
												
												start1 = Instant.now();
												
												if (!cryptoOrders.isEmpty()) {
													try {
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
														filesInList = filesInRepository.findByFileName(
																StringUtils.substringBefore(innerFileInfo.getFileName(), ".") 
																+ "%");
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
																		FilesOut filesOut = FilesOut.builder()
																			.fileName(outFileInfo.getFileName())
																			.statusId((!checkCode.equals("01")
																						&& (itvIn != FoivItv.ITV_XZ 
																							&& itvIn != FoivItv.ITV_YZ 
																							|| !checkCode.equals("0"))) 
																					? FileXmlOutProcessStatus.NOT_ACCEPTED_FOIV.getId()
																					: FileXmlOutProcessStatus.ACCEPTED_FOIV.getId())
																			.statusDate(new Date())
																			.inFileName(StringUtils.right(inFileNameList, 250))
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
												processInfo.setMessage(String.format(ProcessStatus.WORKING.getDesc(), innerFileCount, fileInfoList.size()));
												utilityProcessService.refreshMonitor(processInfo);
											}
										}
										
										if (dataFileInfo.isSelected()) {
											// Обновление информации о постановке ЭС в БД
											log.info("Время криптообработки содержимого АФ: {}", DurationFormatUtils.formatDuration(cryptProcessTime, "HH:mm:ss.SSS", true));
											
											start1 = Instant.now();
											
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
								try {
									List<TpkgOutFileApiDto> tpkgOutFileApiDtoList = getReceiptStatus(tpkgId, dataFileInfo.getFileName());
									for (TpkgOutFileApiDto tpkgOutFileApiDto : tpkgOutFileApiDtoList) {
										if (tpkgOutFileApiDto != null) {
											String processingStatus = (tpkgOutFileApiDto.getStateId() == 5) ? ProcessResult.ACCEPTED.getName() : ProcessResult.NOT_ACCEPTED.getName();
											String errorDesc = (tpkgOutFileApiDto.getStateId() == 5) ? null : utilityProcessService.truncate(processResultInfo, 500);
											
											List<ProcessingJournal> processingJournalOut = processingJournalRepository
													.findByFileNameAndIntIdAndDirectionId(
															StringUtils.substringBefore(tpkgOutFileApiDto.getFileName(), ".") + "%",
															intId, Direction.OUT.getId());
											if (!processingJournalOut.isEmpty()) {
												// Для ИТВ TQ у файлов ARHNALKO*.enc отбрасывается расширение enc
												if (itvIn == FoivItv.ITV_TQ
														&& tpkgOutFileApiDto.getFileName().toUpperCase().startsWith("ARHNALKO")
														&& FilenameUtils.getExtension(tpkgOutFileApiDto.getFileName()).equalsIgnoreCase("enc")) {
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
							processingJournalEntity.setStatusDesc(utilityProcessService.truncate(processInfo.getMessage(), 500));
							processingJournalEntity.setStatusDate(new Date());
							processService.updateProcessStatus(processingJournalEntity, tpkgId);
						
							loggerService.logEvent(tpkgFileInfo.getActionId(), EventName.REQUEST_RECEIVED.getName(),
									this.getClass().getName(), EventStates.EXECUTED);
							loggerService.logActionEnd(tpkgFileInfo.getActionId(), msg, dataFileInfo.isOk() ? 
									ActionStates.EXECUTED : ActionStates.WARNING);
						} else {
							// Перемещение файла трансп. пакета с ЭС из временного каталога в каталог ошибок
							utilityProcessService.moveFile(dataFileInfo, dirError);

							if (processInfoFlag) {
								processingJournalEntity.setStatusId(ProcessStatus.ERROR.getId());
								processingJournalEntity.setStatusDesc(utilityProcessService.truncate(dataFileInfo.getComment(), 500));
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
						
						if (innerFolder != null && innerFolder.exists()) {
							try {
								FileUtils.deleteDirectory(innerFolder);
							} catch (Exception e) {
								log.error(e.getMessage());
							}
						}
					}

				} else {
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
			
			if (!isRunning.get() || isSystemError) {
				break;
			}
		}
		if (!new File(tempFilePath).delete()) {
			log.warn(String.format("Не удалось удалить каталог %s", tempFilePath));
		}
	}

}
