/*
 * Keeps the state of a classifier-loading process in four repositories: typed status parameters
 * stored as strings, a request log keyed by start timestamp, file records linked to a request, and
 * classifier versions. Public getters and setters check the parameter's declared enum type and
 * then work one row at a time. The private overloads change entities that are already loaded, so
 * the batch methods load several parameters at once and save them together. A run calls
 * updateStatusBeforeLoad and then updateStatusAfterLoad, and restoreStatusAfterBreak repairs the
 * state an unfinished run leaves behind.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.nsi.dto.CoClsDesc;
import ru.ixravik.delta.psd.nsi.dto.NsiCoLoadResult;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoCls;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequest;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoStatus;
import ru.ixravik.delta.psd.nsi.enums.NsiCoStatus;
import ru.ixravik.delta.psd.nsi.enums.NsiCoStatusT;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiCoClsRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiCoRequestFileRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiCoRequestRepository;
import ru.ixravik.delta.psd.nsi.repository.DeltaNsiCoStatusRepository;
import ru.ixravik.delta.psd.nsi.service.NsiCoEntityService;

@Service
public class NsiCoEntityServiceImpl implements NsiCoEntityService {
    private static final Logger log = LoggerFactory.getLogger(NsiCoEntityServiceImpl.class);

    /**
     * Error message constants
     */
    final static String REQ_INCORRECT = "Некорректная отметка времени запроса '%s'";
    final static String PAR_NOT_FOUND = "Параметр не найден";
    /**
     * Thrown both when the enum's declared type differs from the requested one (checkType) and
     * when a loaded row's stored type differs (checkPar).
     */
    final static String PAR_TYPE_INCORRECT = "Несоответствие типа параметра";
    
    /**
     * Holds the parameter rows, keyed by the ids that NsiCoStatus constants return.
     */
    private final DeltaNsiCoStatusRepository nsiCoStatusRepository;
    private final DeltaNsiCoRequestRepository nsiCoRequestRepository;
    private final DeltaNsiCoRequestFileRepository nsiCoRequestFileRepository;
    private final DeltaNsiCoClsRepository nsiCoClsRepository;

    public NsiCoEntityServiceImpl(DeltaNsiCoStatusRepository nsiCoStatusRepository,
                                  DeltaNsiCoRequestRepository nsiCoRequestRepository,
                                  DeltaNsiCoRequestFileRepository nsiCoRequestFileRepository,
                                  DeltaNsiCoClsRepository nsiCoClsRepository) {

        this.nsiCoStatusRepository = nsiCoStatusRepository;
        this.nsiCoRequestRepository = nsiCoRequestRepository;
        this.nsiCoRequestFileRepository = nsiCoRequestFileRepository;
        this.nsiCoClsRepository = nsiCoClsRepository;
    }

    //СТАТУС ***************************************************************************************
    @Override
    public List<DeltaNsiCoStatus> listNsiCoStatus() {
        return nsiCoStatusRepository.findAll();
    }

    @Override
    public List<DeltaNsiCoStatus> listNsiCoStatusUI() {
        // Loads every parameter row and then filters in memory, keeping only ids contained in
        // NsiCoStatus.getUiIds().
        return listNsiCoStatus().stream()
                .filter(s -> NsiCoStatus.getUiIds().contains(s.getId()))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void updateStatusBeforeLoad(LocalDateTime reqTs) throws NsiCoException {
        // Checked only when JVM assertions are enabled; it requires a whole-second timestamp,
        // matching the second-precision format used for stored datetimes.
        assert reqTs != null && reqTs.getNano() == 0;
        
        Set<String> ids = Set.of(
                NsiCoStatus.STATUS.getId(),
                NsiCoStatus.LASTBEG.getId(),
                NsiCoStatus.LASTEND.getId(),
                NsiCoStatus.NEXTBEG.getId(),
                NsiCoStatus.FILEALL.getId(),
                NsiCoStatus.FILEERR.getId()
                );
        Map<String, DeltaNsiCoStatus> pars = new HashMap<>();
        // findAllById skips ids that have no row, so pars.get returns null for them; checkPar then
        // throws "Параметр не задан" before saveAll is reached.
        nsiCoStatusRepository.findAllById(ids).forEach(p -> pars.put(p.getId(), p));
        
        setNsiCoStatusBoolean(pars.get(NsiCoStatus.STATUS.getId()), true);
        setNsiCoStatusDatetime(pars.get(NsiCoStatus.LASTBEG.getId()), reqTs);
        // Clearing LASTEND while LASTBEG holds reqTs produces the marker restoreStatusAfterBreak
        // uses to detect a run that never finished.
        setNsiCoStatusDatetime(pars.get(NsiCoStatus.LASTEND.getId()), null);
        setNsiCoStatusDatetime(pars.get(NsiCoStatus.NEXTBEG.getId()), null);
        // File counters start at 0 so that updateStatusAfterLoad can leave them untouched when a
        // run reports no files.
        setNsiCoStatusInteger(pars.get(NsiCoStatus.FILEALL.getId()), 0);
        setNsiCoStatusInteger(pars.get(NsiCoStatus.FILEERR.getId()), 0);
        
        // The private setters only mutate the loaded entities, so this single call persists all
        // six changes.
        nsiCoStatusRepository.saveAll(pars.values());

    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void updateStatusAfterLoad(LocalDateTime endTs, int interval, int allFil, int errFil) throws NsiCoException {
        // LASTBEG is not loaded here, so the start time written before the load is kept.
        Set<String> ids = Set.of(
                NsiCoStatus.STATUS.getId(),
                NsiCoStatus.LASTEND.getId(),
                NsiCoStatus.NEXTBEG.getId(),
                NsiCoStatus.FILEALL.getId(),
                NsiCoStatus.FILEERR.getId()
                );
        Map<String, DeltaNsiCoStatus> pars = new HashMap<>();
        nsiCoStatusRepository.findAllById(ids).forEach(p -> pars.put(p.getId(), p));
        
        setNsiCoStatusBoolean(pars.get(NsiCoStatus.STATUS.getId()), false);
        setNsiCoStatusDatetime(pars.get(NsiCoStatus.LASTEND.getId()), endTs);
        // The next start is derived from the end time, for example an endTs of 10:00 with interval
        // 3 gives 13:00.
        setNsiCoStatusDatetime(pars.get(NsiCoStatus.NEXTBEG.getId()), endTs.plusHours(interval));

        // A zero count is skipped, so the stored value stays as it was, which is "0" after
        // updateStatusBeforeLoad; the row is still in pars and is saved unchanged.
        if (allFil != 0) {
            setNsiCoStatusInteger(pars.get(NsiCoStatus.FILEALL.getId()), allFil);
        }
        if (errFil != 0) {
            setNsiCoStatusInteger(pars.get(NsiCoStatus.FILEERR.getId()), errFil);
        }

        nsiCoStatusRepository.saveAll(pars.values());

    }

    @Override
    @Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void restoreStatusAfterBreak() {
        Set<String> ids = Set.of(
                NsiCoStatus.STATUS.getId(),
                NsiCoStatus.LASTBEG.getId(),
                NsiCoStatus.LASTEND.getId(),
                NsiCoStatus.NEXTBEG.getId(),
                NsiCoStatus.FILEALL.getId(),
                NsiCoStatus.FILEERR.getId()
                );
        Map<String, DeltaNsiCoStatus> pars = new HashMap<>();

        // Every exception, including a NullPointerException from a missing parameter row, is
        // caught and logged at warn level, so callers never see a failure from this method.
        try {
            nsiCoStatusRepository.findAllById(ids).forEach(p -> pars.put(p.getId(), p));

            // getValue on a null map entry throws here when a parameter row is absent, and the
            // catch below turns that into a warning.
            log.trace("restoreStatusAfterBreak LASTBEG: {}", pars.get(NsiCoStatus.LASTBEG.getId()).getValue());
            log.trace("restoreStatusAfterBreak LASTEND: {}", pars.get(NsiCoStatus.LASTEND.getId()).getValue());
            log.trace("restoreStatusAfterBreak NEXTBEG: {}", pars.get(NsiCoStatus.NEXTBEG.getId()).getValue());
            log.trace("restoreStatusAfterBreak FILEALL: {}", pars.get(NsiCoStatus.FILEALL.getId()).getValue());
            log.trace("restoreStatusAfterBreak FILEERR: {}", pars.get(NsiCoStatus.FILEERR.getId()).getValue());

            //Уже вернулись в норму
            if (pars.get(NsiCoStatus.LASTBEG.getId()).getValue() == null) return;
            // Work continues only when LASTBEG is set and LASTEND is null, the state
            // updateStatusBeforeLoad leaves until updateStatusAfterLoad runs.
            if (pars.get(NsiCoStatus.LASTEND.getId()).getValue() != null) return;

            //получаем последний запрос
            Optional<DeltaNsiCoRequest> lastReq = nsiCoRequestRepository.findTopBegTsByOrderByBegTsDesc();
            // The current time serves as both the request's end time and the status LASTEND, so
            // the two values match.
            LocalDateTime lastEnd = LocalDateTime.now();

            //получить число файлов
            if (lastReq.isPresent()) {

                // File records are linked to their request by this start timestamp, so it is the
                // key for the counts below.
                LocalDateTime begTs = lastReq.get().getBegTs();
                LocalDateTime endTs = lastReq.get().getEndTs();

                // Files in status "S" and "F" are counted separately; Math.toIntExact throws
                // ArithmeticException above int range, which the outer catch swallows.
                int okFiles = Math.toIntExact(nsiCoRequestFileRepository.countByReqTsAndStatus(begTs, "S"));
                int failFiles = Math.toIntExact(nsiCoRequestFileRepository.countByReqTsAndStatus(begTs, "F"));

                // Only a request with no end time is closed; if it already has one, just the file
                // counters below are refreshed.
                if (endTs == null) {

                    lastReq.get().setEndTs(lastEnd);

                    // Only a request still in status "L", the status initNsiCoRequest creates, is
                    // marked "F" with totals and an interruption message; any other status and
                    // message are kept.
                    boolean setSts = "L".equals(lastReq.get().getStatus());
                    if (setSts) {
                        lastReq.get().setAllFiles(okFiles + failFiles);
                        lastReq.get().setErrFiles(failFiles);
                        lastReq.get().setStatus("F");
                        lastReq.get().setMsg("Доставка была прервана");
                    }

                    nsiCoRequestRepository.save(lastReq.get());

                    log.warn("restoreStatusAfterBreak set Req EndTs: {}", DateUtil.fromLocalDateTime(lastEnd, null));
                    if (setSts) {
                        log.warn("restoreStatusAfterBreak set Sts Msg {}/{}", lastReq.get().getStatus(), lastReq.get().getMsg());
                    }
                }

                // The counters are rebuilt from the file table, for example 7 "S" and 2 "F" files
                // give FILEALL 9 and FILEERR 2.
                setNsiCoStatusInteger(pars.get(NsiCoStatus.FILEALL.getId()), okFiles + failFiles);
                setNsiCoStatusInteger(pars.get(NsiCoStatus.FILEERR.getId()), failFiles);

                log.warn("restoreStatusAfterBreak set files: {}/{}", okFiles + failFiles, failFiles);

            }

            //вернули LastEnd, NextBeg
            setNsiCoStatusBoolean(pars.get(NsiCoStatus.STATUS.getId()), false);
            setNsiCoStatusDatetime(pars.get(NsiCoStatus.LASTEND.getId()), lastEnd);
            // The next start is fixed at three hours after now rather than taken from an interval,
            // so a recovery at 14:20:05 schedules 17:20:05.
            setNsiCoStatusDatetime(pars.get(NsiCoStatus.NEXTBEG.getId()), lastEnd.plusHours(3));

            log.warn("restoreStatusAfterBreak set status lastEnd: {}", DateUtil.fromLocalDateTime(lastEnd, null));
            log.warn("restoreStatusAfterBreak set status nextBeg: {}", DateUtil.fromLocalDateTime(lastEnd.plusHours(3), null));

            // Saving happens only on the recovery path; the early returns above leave all rows
            // untouched.
            nsiCoStatusRepository.saveAll(pars.values());

        } catch (Exception e) {
            log.warn("restoreStatusAfterBreak error: " + e.getMessage());
        }
    }

    /**
     * Returns the raw stored string without any type check, giving null both for a missing row and
     * for a stored null.
     */
    @Override
    public String getNsiCoStatus(NsiCoStatus nsiCoStatus) {
        Optional<DeltaNsiCoStatus> first = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        return first.map(DeltaNsiCoStatus::getValue).orElse(null);
    }

    /**
     * A missing row yields false, and Boolean.parseBoolean is true only for "true" in any letter
     * case, so null or any other text also reads as false.
     */
    @Override
    public boolean getNsiCoStatusBoolean(NsiCoStatus nsiCoStatus) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.BOOL);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        return par.map(s -> toBOOL(s.getValue())).orElse(Boolean.FALSE);
    }

    /**
     * Integer.valueOf throws NumberFormatException on null or non-numeric text, which toINT turns
     * into null, the same result as a missing row.
     */
    @Override
    public Integer getNsiCoStatusInteger(NsiCoStatus nsiCoStatus) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.INT);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        return par.map(s -> toINT(s.getValue())).orElse(null);
    }

    /**
     * A stored value that does not match the datetime pattern is returned as null rather than
     * raising an error.
     */
    @Override
    public LocalDateTime getNsiCoStatusDatetime(NsiCoStatus nsiCoStatus) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.DT);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        return par.map(s -> toDT(s.getValue())).orElse(null);
    }

    @Override
    public String getNsiCoStatusString(NsiCoStatus nsiCoStatus) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.STR);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        return par.map(DeltaNsiCoStatus::getValue).orElse(null);
    }

    /**
     * Unlike the private overload, this fetches the row by the enum id and saves it at once, and
     * throws PAR_NOT_FOUND when the row does not exist.
     */
    @Override
    public void setNsiCoStatusBoolean(NsiCoStatus nsiCoStatus, boolean value) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.BOOL);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        if (par.isPresent()) {
            par.get().setValue(fromBOOL(value));
            nsiCoStatusRepository.save(par.get());
        } else {
            throw new NsiCoException(PAR_NOT_FOUND);
        }
    }

    @Override
    public void setNsiCoStatusInteger(NsiCoStatus nsiCoStatus, int value) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.INT);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        if (par.isPresent()) {
            par.get().setValue(fromINT(value));
            nsiCoStatusRepository.save(par.get());
        } else {
            throw new NsiCoException(PAR_NOT_FOUND);
        }
    }

    /**
     * A null value is stored as null through fromDT, which clears the parameter.
     */
    @Override
    public void setNsiCoStatusDatetime(NsiCoStatus nsiCoStatus, LocalDateTime value) throws NsiCoException {
        checkType(nsiCoStatus, NsiCoStatusT.DT);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        if (par.isPresent()) {
            par.get().setValue(fromDT(value));
            nsiCoStatusRepository.save(par.get());
        } else {
            throw new NsiCoException(PAR_NOT_FOUND);
        }
    }

    @Override
    public void setNsiCoStatusString(NsiCoStatus nsiCoStatus, String value) throws NsiCoException {
        // String parameters are stored exactly as given, with no conversion.
        checkType(nsiCoStatus, NsiCoStatusT.STR);
        Optional<DeltaNsiCoStatus> par = nsiCoStatusRepository.findById(nsiCoStatus.getId());
        if (par.isPresent()) {
            par.get().setValue(value);
            nsiCoStatusRepository.save(par.get());
        } else {
            throw new NsiCoException(PAR_NOT_FOUND);
        }
    }

    //ТАБЛИЦА ЗАПРОСОВ *************************************************************************
    @Override
    public List<DeltaNsiCoRequest> listNsiCoRequest() {
        return nsiCoRequestRepository.findAll();
    }

    /**
     * Builds a request with no end time, zero file counts and status "L", then stores it through
     * the single-argument addNsiCoRequestFile, which saves a request row.
     */
    @Override
    public void initNsiCoRequest(LocalDateTime ts, String name) {
        assert ts != null && ts.getNano() == 0;

        DeltaNsiCoRequest request = new DeltaNsiCoRequest(ts, null, name, 0, 0, "L", null);
        addNsiCoRequestFile(request);
    }

    @Override
    public Optional<DeltaNsiCoRequest> getNsiCoRequest(LocalDateTime ts) {
        assert ts != null && ts.getNano() == 0;
        // Requests are keyed by their start timestamp, so the lookup needs exactly the same
        // whole-second value.
        return nsiCoRequestRepository.findById(ts);
    }

    @Override
    public void addNsiCoRequestFile(DeltaNsiCoRequest request) {
        nsiCoRequestRepository.save(request);
    }

    /**
     * A request that is not found is only logged at error level; no exception reaches the caller.
     */
    @Override
    public void updateNsiCoRequest(LocalDateTime reqTs, LocalDateTime endTs, NsiCoLoadResult nsiCoLoadResult) {
        assert reqTs != null && reqTs.getNano() == 0;

        Optional<DeltaNsiCoRequest> req = getNsiCoRequest(reqTs);
        if (req.isEmpty()) {
            log.error("updateNsiCoRequest request not found: {}", DateUtil.fromLocalDateTime(reqTs, null));
        } else {
            req.get().setEndTs(endTs);
            req.get().setAllFiles(nsiCoLoadResult.getFileAll());
            req.get().setErrFiles(nsiCoLoadResult.getFileErr());

            String err = nsiCoLoadResult.getErrMsg();
            // A null error message marks the request "S"; any message, including an empty one,
            // marks it "F" and is stored.
            req.get().setStatus(err == null ? "S" : "F");
            req.get().setMsg(err);

            nsiCoRequestRepository.save(req.get());
        }
    }

    //ТАБЛИЦА ФАЙЛОВ ***************************************************************************
    @Override
    public List<DeltaNsiCoRequestFile> listNsiCoRequestFile() {
        return nsiCoRequestFileRepository.findAll();
    }

    @Override
    public List<DeltaNsiCoRequestFile> listNsiCoRequestFileByReqTs(LocalDateTime reqTs) throws NsiCoException {
        assert reqTs != null && reqTs.getNano() == 0;
        // Throws REQ_INCORRECT when no request exists with this key.
        checkRequetsTs(reqTs);
        // withNano(0) truncates the value even when assertions are disabled and the assert above
        // is skipped.
        return nsiCoRequestFileRepository.findByReqTs(reqTs.withNano(0));
    }

    @Override
    public void addNsiCoRequestFile(LocalDateTime reqTs, DeltaNsiCoRequestFile file) throws NsiCoException {
        assert reqTs != null && reqTs.getNano() == 0;
        assert file != null;

        // The file is saved only when a request with reqTs exists; the file's own fields are not
        // compared with reqTs.
        checkRequetsTs(reqTs);
        nsiCoRequestFileRepository.save(file);
    }

    //ТАБЛИЦА НСИ *******************************************************************************
    @Override
    public List<DeltaNsiCoCls> listNsiCoCls() {
        return nsiCoClsRepository.findAll();
    }

    /**
     * Inserts a classifier keyed by name when it is absent and otherwise overwrites its version;
     * either way the saved entity is returned.
     */
    @Override
    public DeltaNsiCoCls updateNsiCoCls(CoClsDesc clsDesc) {
        assert clsDesc != null;

        Optional<DeltaNsiCoCls> nsiCoCls = nsiCoClsRepository.findById(clsDesc.getName());
        if (nsiCoCls.isEmpty()) {
            DeltaNsiCoCls newNsiCoCls = new DeltaNsiCoCls(clsDesc.getName(), clsDesc.getVersion());

            log.trace("updateNsiCoCls new: {}", newNsiCoCls);
            return nsiCoClsRepository.save(newNsiCoCls);

        } else {
            DeltaNsiCoCls coCls = nsiCoCls.get();
            coCls.setVerCls(clsDesc.getVersion());

            log.trace("updateNsiCoCls upd: {}", coCls);
            return nsiCoClsRepository.save(coCls);
        }
    }
    
    //ПРОВЕРКИ ************************************************************************************
    private void checkType(NsiCoStatus nsiCoStatus, NsiCoStatusT nsiCoStatusT) throws NsiCoException {
        // Compares the enum's declared type only, without touching the database, so a wrong type
        // fails before any lookup.
        if (nsiCoStatus.getType() != nsiCoStatusT) {
            throw new NsiCoException(PAR_TYPE_INCORRECT);
        }
    }
    
    /**
     * Mutates an already loaded entity without saving it; the calling batch method persists it
     * through saveAll.
     */
    private void setNsiCoStatusBoolean(DeltaNsiCoStatus nsiCoStatus, boolean value) throws NsiCoException {
        checkPar(nsiCoStatus, NsiCoStatusT.BOOL);
        nsiCoStatus.setValue(fromBOOL(value));
    }

    private void setNsiCoStatusInteger(DeltaNsiCoStatus nsiCoStatus, int value) throws NsiCoException {
        checkPar(nsiCoStatus, NsiCoStatusT.INT);
        nsiCoStatus.setValue(fromINT(value));
    }

    private void setNsiCoStatusDatetime(DeltaNsiCoStatus nsiCoStatus, LocalDateTime value) throws NsiCoException {
        checkPar(nsiCoStatus, NsiCoStatusT.DT);
        nsiCoStatus.setValue(fromDT(value));
    }

    private void checkPar(DeltaNsiCoStatus nsiCoStatus, NsiCoStatusT nsiCoStatusT) throws NsiCoException {
        if (nsiCoStatus == null) throw new NsiCoException("Параметр не задан");
        // Compares the row's stored type with the type's getType() value through equals, so the
        // database row must carry a matching type for the batch update to proceed.
        if (!nsiCoStatus.getType().equals(nsiCoStatusT.getType()))
            throw new NsiCoException(PAR_TYPE_INCORRECT);
    }

    private void checkRequetsTs(LocalDateTime reqTs) throws NsiCoException {
        // A request exists only if a row is stored with this exact timestamp key.
        if (nsiCoRequestRepository.findById(reqTs).isEmpty())
            throw new NsiCoException(String.format(REQ_INCORRECT, DateUtil.fromLocalDateTime(reqTs, null)));
    }

    //КОНВЕРТАЦИЯ ПАРАМЕТРОВ: ************************************************************************
    private String fromBOOL(Boolean value) {
        if (value == null) return null;
        // Produces "true" or "false", which toBOOL reads back unchanged.
        return Boolean.toString(value).toLowerCase();
    }

    private boolean toBOOL(String value) {
        return Boolean.parseBoolean(value);
    }

    private String fromINT(Integer value) {
        if (value == null) return null;
        return Integer.toString(value);
    }

    private Integer toINT(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The same pattern is used in toDT, so values round-trip at second precision and nanoseconds
     * are dropped on write.
     */
    private String fromDT(LocalDateTime value) {
        if (value == null) return null;
        return DateUtil.fromLocalDateTime(value, "dd.MM.yyyy HH:mm:ss");
    }

    /**
     * A DateTimeParseException from a malformed stored value becomes null, so the getters cannot
     * tell a bad value from a missing one.
     */
    private LocalDateTime toDT(String value) {
        try {
            return DateUtil.toLocalDateTime(value, "dd.MM.yyyy HH:mm:ss");
        } catch (DateTimeParseException e) {
            return null;
        }
    }


}
