package ru.ixravik.delta.foiv.process.base.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ru.ixravik.delta.foiv.common.dto.SuspendedTid;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStat;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessCount;
import ru.ixravik.delta.foiv.process.base.dto.ProcessStatus;
import ru.ixravik.delta.foiv.process.base.dto.ProcessStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfig;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfigV2;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
import ru.ixravik.delta.foiv.process.base.model.ProcessStat;
import ru.ixravik.delta.foiv.process.base.model.StateWorker;
import ru.ixravik.delta.foiv.process.base.model.StopReason;
import ru.ixravik.delta.foiv.process.base.model.WorkTicket;
import ru.ixravik.delta.foiv.process.base.task.ProcessBase;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;

/*
 * Сервис управления задачами обработки.
 */
public interface ProcessManagerService {

	/*
	 * Запуск обработки входящих и исходящих заявок
	 * @param processFactory Функция создания задач обработки
	 * @param inNum Количество задач приема
	 * @param outNum Количество задач формирования
	 * @param procCount Количество задач передачи
	 * @return Количество фактически запущенных задач обработки
	 */
	ProcessCount runProcessesInOut(Supplier<? extends ProcessBase> processFactory,
			int inNum, int outNum, int procCount)
			throws ProcessManagerException;

	/**
	 * Остановка процессов и ожидание завершения
	 * @param time Количество времени ожидания
	 * @param timeUnit Единица отсчета времени 
	 * @return true - процессы завершены
	 * @throws ProcessManagerException 
	 */
	boolean stopAndWaitTermination(long time, TimeUnit timeUnit)
			throws ProcessManagerException;

	/**
	 * Unlike stopAndWaitTermination, this declares no checked exception, so callers need no
	 * ProcessManagerException handling.
	 */
	boolean waitTermination(long time, TimeUnit timeUnit,
			boolean doStop);

	/**
	 * Проверка возможности запуска процессов
	 * @throws ProcessManagerException
	 *      - процессы еще не завершены со времени предыдущей обработки,
	 *      - включена пауза обработки
	 */
	void checkStartWorker() throws ProcessManagerException;

	/**
	 * Запуск процессов 
	 * @throws ProcessManagerException
	 */
	void startWorker() throws ProcessManagerException;

	/**
	 * Приостановка процессов
	 * @throws ProcessManagerException
	 */
	void suspendWorker() throws ProcessManagerException;

	/**
	 * Прерывание обработки по токену 
	 */
	void abortWorkerByDeltaToken(String deltaToken);

	/**
	 * Прерывание обработки по ошибке процесса фонового обмена 
	 */
	void abortWorkerByFailWorker();

	/**
	 * Возобновление обработки
	 * @throws ProcessManagerException 
	 */
	void resumeWorker() throws ProcessManagerException;

	/**
	 * Останов обработки для банка
	 * @param strId идентификатор банка
	 * @throws ProcessManagerException
	 */
	void breakWorkerForBank(String strId)
			throws ProcessManagerException, BankIdCheckException;

	/**
	 * Останов обработки
	 * @throws ProcessManagerException
	 */
	void stopWorker() throws ProcessManagerException;

	/**
	 * Проверка ожидания окончания обработки
	 * @return true - выполняется или процессы не завершены
	 */
	boolean isProcessesRunning();

	/**
	 * Проверка состояния паузы
	 * @return true - приостановлено обработка
	 */
	boolean isWorkerSuspended();

	/** 
	 * Проверка управления обработкой
	 * @return true - управление запущено
	 */
	boolean isWorkerActive();

	/**
	 * Признак запущенной задачи
	 * @param procNum номер задачи
	 * @return true - задача запущена
	 */
	boolean isProcessActive(int procNum);

	/**
	 * Получение направления обмена задачи
	 * @param procNum номер задачи
	 * @return направление обмена задачи
	 */
	ItvDir getProcessDir(int procNum);

	/**
	 * Получение количества активных задач
	 * @return количество активных задач
	 */
	ProcessCount getProcessActiveCount();

	/**
	 * Each of these getters returns a plain int count, while getProcessActiveCount returns a
	 * ProcessCount.
	 */
	int getProcessActiveNum();

	int getProcessInOutActiveNum();

	int getProcessInActiveNum();

	int getProcessOutActiveNum();

	int getProcessStoppedNum();

	int getProcessDoneNum();

	int getProcessCancelledNum();

	/**
	 * Запущено ли управление процессами
	 * @return true - запущено
	 */
	boolean isWorkerRunning();

	/**
	 * Запуск обработки задач для указанного профиля
	 * @param bankIds список банков
	 * @param profile профиль
	 */
	void startBankProcessing(BankIds bankIds, Profile profile);

	/**
	 * Проверка возможности обработки заявок по банку
	 * @param strId идентификатор банка
	 * @throws MultiProfileWarnException
	 */
	void checkProcessing(String strId) throws MultiProfileWarnException;

	/**
	 * Приостановка обработки заявок
	 * @param strId идентификатор банка
	 * @param pause признак постановки на паузу
	 */
	void suspendProcessing(String strId, boolean pause)
			throws MultiProfileException;

	/*
	 * Возобновление обработки
	 * @param profile Описатель настроек
	 * @param strId идентификатор банка
	 * @param itvs доступные ИТВ 
	 * @throws MultiProfileException
	 */
	void resumeProcessing(Profile profile, String strId,
			Collection<FoivItv> itvs)
					throws MultiProfileException, ProcessManagerException,
					BankIdCheckException, WorkTicketException;

	/**
	 * Получение ИТВ, обработка которых разрешена для банка
	 * @param strId идентификатор банка
	 * @return ИТВ, обработка которых разрешена для данного банка
	 */
	Set<String> getEnabledItvs(String strId);

	/**
	 * Запрет обработки заявок по ИТВ и направлению обмена для банка
	 * @param strId идентификатор банка
	 * @param foivItv идентификатор ИТВ
	 * @param itvDir идентификатор направления обмена ИТВ
	 * @throws BankIdCheckException 
	 * @throws ProcessManagerException 
	 * @throws WorkTicketException 
	 */
	void disableItvProcessing(String strId, FoivItv foivItv, ItvDir itvDir)
			throws BankIdCheckException, ProcessManagerException,
			WorkTicketException;

	/**
	 * Запрет обработки заявок по ИТВ независимо от направления
	 * @param strId идентификатор банка
	 * @param foivItv идентификатор ИТВ
	 * @throws BankIdCheckException 
	 * @throws ProcessManagerException 
	 * @throws WorkTicketException 
	 */
	void disableItvProcessing(String strId, FoivItv foivItv)
			throws BankIdCheckException, ProcessManagerException,
			WorkTicketException;

	/**
	 * Разрешение обработки заявок по ИТВ и направлению обмена для банка
	 * @param strId идентификатор банка
	 * @param foivItv идентификатор ИТВ
	 * @param itvDir идентификатор направления обмена ИТВ
	 * @throws BankIdCheckException 
	 * @throws ProcessManagerException 
	 * @throws WorkTicketException 
	 */
	void enableItvProcessing(String strId, FoivItv foivItv, ItvDir itvDir)
			throws	BankIdCheckException, ProcessManagerException,
			WorkTicketException;

	/**
	 * Разрешение обработки заявок по ИТВ независимо от направления
	 * @param strId идентификатор банка
	 * @param foivItv идентификатор ИТВ
	 * @throws BankIdCheckException 
	 * @throws ProcessManagerException 
	 * @throws WorkTicketException 
	 */
	void enableItvProcessing(String strId, FoivItv foivItv)
			throws BankIdCheckException, ProcessManagerException,
			WorkTicketException;

	/**
	 * Проверка обработки заявок по банку
	 * @param strId идентификатор банка
	 * @return true - все заявки обработаны
	 */
	boolean isBankProcessed(String strId);

	/**
	 * Проверка обработки заявок по банкам
	 * @param bankIds описатель банков
	 * @return true - все заявки обработаны
	 */
	boolean isBankProcessed(BankIds bankIds);

	/**
	 * Запрет возобновления обработки заявок по указанной организации
	 * @param strId идентификатор банка, для которого запрещено возобновление
	 * @throws ProcessManagerException
	 */
	void lockProcessing(final String strId) throws ProcessManagerException;

	/**
	 * Разрешение возобновления обработки заявок по указанной организации
	 * @throws ProcessManagerException
	 */
	void unLockProcessing(final String strId) throws ProcessManagerException;

	/**
	 * Проверка ожидания возобновления обработки заявок по банку
	 * @return true - ожидает
	 */
	boolean isDeferred(String strId);

	/**
	 * Проверка ожидания возобновления обработки заявок по банку
	 * @throws MultiProfileWarnException
	 */
	void checkDefer(String strId, final boolean applyNext)
			throws MultiProfileWarnException;

	/**
	 * Проверка приостановки обработки заявок по банку
	 * @throws MultiProfileWarnException
	 */
	void checkDelay(String strId) throws MultiProfileWarnException;

	/**
	 * Проверка обработки заявок по банку
	 * @param strId идентификатор банка
	 * @return true - все заявки обработаны
	 */
	boolean isTicketsProcessed(String strId);

	/**
	 * Проверка обработки заявок по ИТВ и направлению обмена
	 * @param strId идентификатор банка
	 * @param foivItv ИТВ
	 * @param itvDir направление обмена ИТВ
	 * @return true - обработка заявки была инициирована или завершена
	 * @throws ProcessManagerException 
	 * @throws WorkTicketException 
	 * @throws BankIdCheckException 
	 */
	boolean isTicketProcessed(String strId, FoivItv foivItv, ItvDir itvDir)
			throws BankIdCheckException, ProcessManagerException, WorkTicketException;

	/**
	 * Проверка обработки заявки
	 * @param ticket маркер обработки
	 * @return true - обработка заявки была инициирована или завершена
	 */
	boolean isTicketProcessed(WorkTicket ticket);

	/**
	 * Признак разрешения обработки заявок по ИТВ и направлению обмена
	 * @param strId идентификатор банка
	 * @param foivItv идентификатор ИТВ
	 * @param itvDir идентификатор направления обмена ИТВ
	 * @return true - если обработка разрешена
	 * @throws ProcessManagerException 
	 * @throws WorkTicketException 
	 * @throws BankIdCheckException 
	 */
	boolean isTicketEnabled(String strId, FoivItv foivItv, ItvDir itvDir) throws
	BankIdCheckException, ProcessManagerException, WorkTicketException;

	/**
	 * Признак разрешения обработки заявки
	 * @param ticket маркер обработки
	 * @return true - если обработка разрешена
	 */
	boolean isTicketEnabled(WorkTicket ticket);

	/* 
	 * Статистика по процессам обработчика
	 */
	List<ProcessStat> getProcessStat(boolean reset);

	/**
	 * Проверка выполнения обработки
	 * @throws ProcessManagerException 
	 */
	void checkProcessingStarted() throws ProcessManagerException;

	/**
	 * Возврат в работу заявки
	 * @param strId идентификатор банка
	 * @param foivItv идентификатор ИТВ
	 * @param itvDir идентификатор направления обмена ИТВ
	 */
	void resetTicket(String strId, FoivItv foivItv, ItvDir itvDir);

	/*
	 * Возврат в работу приостановленных заявок
	 * @param strId идентификатор банка
	 * @param suspendedTids идентификаторы приостановленных заявок
	 */
	void resumeSuspendedTickets(String strId,
			Collection<String> suspendedTids);

	/**
	 * The listener receives StopReason values. Those from getFail have abort set and a non-null
	 * message; those from getOk have a null message.
	 */
	void setRefStop(Consumer<StopReason> stopListener);

	/**
	 * The listener receives StateWorker values. A null state given to getStateWorker arrives as
	 * resumed false.
	 */
	void setRefState(Consumer<StateWorker> stateListener);

	//===============================================
	// получения информации по заявкам

	/**
	 * Получение приостановленных ИТВ для заявок
	 * @param strId идентификатор банка
	 * @return коды ИТВ или пустой набор если нет приостановленных ИТВ
	 */
	Set<String> getSuspendedItvIds(String strId);

	/** 
	 * Получение идентификаторов заявок с описанием проблемы
	 * @param strId идентификатор банка
	 * @return описания проблемных заявок или пустой набор если нет проблемных
	 */
	Set<SuspendedTid> getSuspendedTids(String strId);

	/**
	 * Получение идентификаторов проблемных заявок
	 * @return идентификаторы проблемных заявок
	 */
	Set<String> getSuspendedTids();

	/**
	 * Получение идентификаторов заявок в процессе обработки
	 * @return идентификаторы заявок
	 */
	List<String> getTicketIdsInQueue();

	/**
	 * Получение пакета задач поколения
	 * @return пакет задач поколения
	 */
	List<String> getGeneration();

	/**
	 * Получение идентификаторов обрабатываемых заявок
	 * @return идентификаторы заявок
	 */
	List<String> getProcessedTicketIds();

	/**
	 * Получение списка идентификаторов заявок, по которым активны воркеры
	 * @return список идентификаторов по которым есть обработчики
	 */
	List<String> getProcessingWorker();

	/**
	 * Получение идентификаторов включенных заявок
	 * @param strId идентификатор банка, по которому получаем заявки
	 * @return идентификаторы заявок
	 */
	List<String> getEnabledTicketIds(String strId);

	/** 
	 * Получение идентификаторов отключенных заявок
	 * @return идентификаторы заявок
	 */
	List<String> getDisabledTicketIds();

	/**
	 * Получение идентификаторов приостановленных заявок
	 * @return идентификаторы заявок
	 */
	List<String> getSuspendedTicketIds();

	/**
	 * Получение идентификатора банка с отложенной обработкой
	 * @return идентификатор банка
	 */
	String getDeferredStrId();

	/** 
	 * Получение идентификатора банка с задержанной обработкой
	 * @return идентификатор банка
	 */
	String getDelayedStrId();

	//===============================================
	// методы возврата информации по процессам 

	MonitorStatus getMonitorStatus();
	MonitorStatusV2 getMonitorStatusV2();
	ProcessStatus getProcessStatus();
	ProcessStatusV2 getProcessStatusV2();
	/**
	 * Both config getters declare BankIdCheckException as well as MultiProfileException, so
	 * callers must handle an invalid bank id too.
	 */
	ProcessingConfig getProcessingConfig(List<String> itvDirs)
			throws MultiProfileException, BankIdCheckException;
	ProcessingConfigV2 getProcessingConfigV2(List<String> itvDirs)
			throws MultiProfileException, BankIdCheckException;

	/**
	 * Получение состояния и статистики
	 * @return состояние и статистика
	 */
	MonitorStat getMonitorStat();

}
