/*
 * Declares the operations the app uses to start and stop workers and in/out processing, apply ITV
 * configs and profiles keyed by strings, suspend and resume processing by string id, and start,
 * stop and read monitoring in a plain and a V2 form. SystemController's shutdown path calls
 * stopWorkerOnShutdown, then waitProcessingTermination with inOut false only if that returned
 * false, then stopProcessingAll, then waitProcessingTermination with inOut true.
 */
package ru.ixravik.delta.foiv.app.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStartStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStartStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStopStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStopStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessCount;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.service.BanksActiveItvDtosProvider;

/**
 * getBanksActiveItvDtos from BanksActiveItvDtosProvider is declared again below, so an implementer
 * provides one method for both types.
 */
public interface ProcessControlService extends BanksActiveItvDtosProvider {
    void startWorkers(ProcessCount processTypeCount) throws ProcessManagerException, InterruptedException;
    void stopWorkers() throws ProcessManagerException;

    void startProcessesAndWorkers(int processIn, int processOut, int itvTimeout) throws ProcessManagerException;
    String getProcessInfo() throws JsonProcessingException;

    ProcessCount startProcessingInOut(int portionLimit, int itvTimeout, int threads, boolean clone, boolean start) throws ProcessManagerException;

    ProcessCount runProcessesInOut(int portionLimit, int maxPortionCount, int itvTimeout) throws ProcessManagerException;

    void stopProcessingAll() throws ProcessManagerException;

    /**
     * SystemController treats the result as ok when true and break when false and continues either
     * way; it passes inOut false when waiting on workers and true after stopProcessingAll.
     */
    boolean waitProcessingTermination(long timeOut, TimeUnit timeUnit, boolean inOut);

    /**
     * A false result makes SystemController wait for the workers with waitProcessingTermination
     * before it stops processing.
     */
    boolean stopWorkerOnShutdown();

    void setupTicketAndStartWorker() throws ProcessManagerException;

    Collection<String> applyAndUpdateItvConfig(String configName, Set<String> bankIds, boolean checkLic, boolean onlyNew) throws BankIdCheckException, ProcessManagerException, WorkTicketException;

    BankIds saveAndApplyProfile(Profile profile, String key, boolean withLock, boolean checkBankLic) throws MultiProfileWarnException, MultiProfileException, BankIdCheckException, ProcessManagerException;

    BankIds stopAndDeleteProfile(String key, boolean withLock) throws MultiProfileWarnException, MultiProfileException, BankIdCheckException, ProcessManagerException;

    /**
     * Unlike the other stop methods, this one declares only the profile exceptions and reports its
     * outcome as a boolean.
     */
    boolean stopProcessingByStrId(String strId, boolean withLock) throws MultiProfileException, MultiProfileWarnException;

    void waitSuspending(String strId, int timeOut);

    void resumeProcessing(String strId);

    List<BankActiveItvDto> getBanksActiveItvDtos();

    MonitorStatus getMonitorStatus();

    MonitorStatusV2 getMonitorStatusV2();

    MonitorStartStatus startMonitorAPI(int period);

    /**
     * The V2 start takes maxProcesses and maxIntervals besides the period and returns its own
     * status type; stopMonitorAPIV2 is its stop counterpart, as stopMonitorAPI is for
     * startMonitorAPI.
     */
    MonitorStartStatusV2 startMonitorAPIV2(int period, int maxProcesses, int maxIntervals);

    MonitorStopStatus stopMonitorAPI();

    MonitorStopStatusV2 stopMonitorAPIV2();
}
