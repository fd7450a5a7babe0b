package ru.ixravik.delta.foiv.processing.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgIn;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.processing.dto.ReceiveReq;
import ru.ixravik.delta.foiv.processing.enums.TpkgInStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgOutStatus;
import ru.ixravik.delta.foiv.processing.exception.CreateOrderException;
import ru.ixravik.delta.foiv.processing.exception.FatalErrorException;
import ru.ixravik.delta.foiv.processing.exception.FormErrorException;
import ru.ixravik.delta.foiv.processing.exception.OrderStatusException;
import ru.ixravik.delta.foiv.processing.exception.PackageInfoException;
import ru.ixravik.delta.foiv.processing.exception.ProcessStopException;
import ru.ixravik.delta.foiv.processing.exception.SendErrorException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.model.AsyncOrder;
import ru.ixravik.delta.foiv.processing.model.TpkgInApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutApiDto;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.KeyType;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.service.BanksActiveItvDtosProvider;

@Service
public class StreamProcessService {
    private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);

    @Autowired
    private ConfigService configService;
    @Autowired
    private SecurityService securityService;
    @Autowired
    private ProcessingTpkgInRepository processingTpkgInRepository;
    @Autowired
    private UtilityProcessService utilityProcessService;
    @Autowired
    @Lazy
    private BanksActiveItvDtosProvider banksActiveItvDtosProvider;

    @Autowired
    DeltaTokenService deltaTokenService;

    private boolean deltaTokenUse = true;

    @Value("${foiv.async.receiving.interval:5}")
    private int asyncReceivingInterval;

    @Value("${foiv.async.sending.use:true}")
    private boolean asyncSendingUse;

    @Value("${foiv.async.sending.interval:5}")
    private int asyncSendingInterval;

    @Value("${foiv.request.result.buffering.use:false}")
    private boolean requestResultBufferingUse;

    /**
     * Keyed by strId plus "_" plus the key type name, so a null strId shares a lock with an empty
     * one. Nothing here removes entries.
     */
    private final ConcurrentMap<String, ReentrantLock> receiveTALocksByStrIdKeyType = new ConcurrentHashMap<>();

    public String packTpkgOutAndSend(Integer tpkgOutId, Integer dispatchMethod, String subject, String routeOut, String lkEpvvConnectionParamsName, boolean onlySend, CommKind commKind, Supplier<Boolean> isRunning) throws Exception {
        // Asynchronous orders are used for CAB only when asyncSendingUse is set, but result
        // buffering forces them for every kind.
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
                    result = securityService.getRestTemplate().postForEntity(uri, map, Result.class).getBody();
                }
            } catch (HttpServerErrorException e) {
                // HttpServerErrorException covers 5xx only, so 4xx responses pass through
                // unchanged. A 503 is reported separately from other server errors.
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
            // Order creation must return data with result code 0; otherwise the order id is
            // unknown and the send fails at once.
            if (result.getData() != null && result.getResultCode() == 0) {
                // The data is turned into a map, then into Gson JSON, then read by Jackson into
                // AsyncOrder.
                Map<String, Object> asyncOrderMap = mapper.convertValue(result.getData(), Map.class);
                log.trace("packTpkgOutAndSend: asyncOrderMap '{}'", asyncOrderMap);
                String asyncOrderJson = new Gson().toJson(asyncOrderMap);
                AsyncOrder asyncOrder = mapper.readValue(asyncOrderJson, AsyncOrder.class);
                Long orderId = asyncOrder.getId();

                log.trace("packTpkgOutAndSend: orderId '{}'", orderId);

                // poll the order state until it leaves state 1
                int i = 0;
                while (true) {
                    // The first three polls run even after isRunning turns false; i - 1 is the
                    // number of polls already made when the stop message is built.
                    if (++i > 3 && !isRunning.get()) {
                        throw new ProcessStopException(String.format("Не удалось получить результат исполнения асинхронной заявки с ИД %s за время ожидания %s", orderId, utilityProcessService.getTime(asyncReceivingInterval * (i - 1))));
                    }
                    // The sleep comes before each poll, so at least one full interval passes
                    // before the first status check.
                    Thread.sleep(asyncSendingInterval * 1000L);
                    // Any failure in here, including a missing stateId or "result" entry or an
                    // unparsable result, ends polling with OrderStatusException.
                    try {
                        Map<String, Object> asyncOrderMap1 = checkOrderStatus(orderId);
                        Integer stateId = (Integer) mapper.convertValue(asyncOrderMap1.get("orderState"), Map.class).get("id");

                        log.trace("packTpkgOutAndSend: stateId '{}'", stateId);

                        if (stateId == 1) {
                            continue;
                        }

                        // The finished order carries its outcome as JSON text; it replaces the
                        // order-creation result and is judged by the result code check below.
                        String resultJson = asyncOrderMap1.get("result").toString();
                        log.trace("packTpkgOutAndSend: resultJson '{}'", resultJson);
                        result = mapper.readValue(resultJson, Result.class);
                        log.info("packTpkgOutAndSend: result '{}'", result);
                        break;
                    } catch (Exception e) {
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

        // With onlySend every nonzero code is a send error. Otherwise 1 is fatal, 2 is a send
        // error, 3 is a form error, and any other code gets the generic send message.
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
        // Only 5xx errors become PackageInfoException; other HTTP errors propagate as they are.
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
            // Under buffering or CAB the itv id comes from the received package's file name rather
            // than the itvId argument.
            if (requestResultBufferingUse || commKind.equals(CommKind.CAB)) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.registerModule(new JavaTimeModule());
                try {
                    List<TpkgInApiDto> tpkgInApiDtoList = mapper.readValue(
                            new Gson().toJson(getProcessResult(tpkgId)),
                            new TypeReference<List<TpkgInApiDto>>() {
                            });
                    // Only the first package DTO is used. An empty list or a DTO with no files is
                    // logged and skipped, and no row is saved.
                    if (!tpkgInApiDtoList.isEmpty() && !tpkgInApiDtoList.get(0).getTpkgInFileApiDtoList().isEmpty()) {
                        // Characters 4 and 5 of the lower-cased file name become the itv id; for
                        // "abcdefgh.xml" that is "ef". A name shorter than 6 characters throws and
                        // is caught below.
                        processingTpkgInRepository.save(new ProcessingTpkgIn(tpkgId, tpkgInApiDtoList.get(0).getFileName().toLowerCase().substring(4, 6), intId, new Date(), TpkgInStatus.RECEIVED.getId(), null));
                    } else {
                        String errMsg = String.format("Не удалось получить информацию об упаковке (ИД = %s)", tpkgId);
                        log.error(errMsg);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            } else {
                processingTpkgInRepository.save(new ProcessingTpkgIn(tpkgId, itvId, intId, new Date(), TpkgInStatus.RECEIVED.getId(), null));
            }
        }
    }

    /**
     * Only the first unblocked bank with this strId is read. An itv counts only when "used" and
     * "active" are Boolean TRUE and "suspendedIn" is not; a missing "suspendedIn" counts as not
     * suspended.
     */
    private Set<String> getProcessableItvIds(String strId) {
        Set<String> processableItvIds = new HashSet<>();
        for (BankActiveItvDto bankActiveItvDto : banksActiveItvDtosProvider.getBanksActiveItvDtos()) {
            if (bankActiveItvDto.getStrId().equals(strId) && !bankActiveItvDto.isBlocked()) {
                for (AbstractMap.SimpleEntry<String, Map<String, Object>> itvEntry : bankActiveItvDto.getItvList()) {
                    Map<String, Object> itvFlags = itvEntry.getValue();
                    if (Boolean.TRUE.equals(itvFlags.get("used"))
                            && Boolean.TRUE.equals(itvFlags.get("active"))
                            && !Boolean.TRUE.equals(itvFlags.get("suspendedIn"))
                    ) {
                        // Keys that jsonIdToItv does not recognise are skipped.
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
        // The key type is chosen from the request's SYSTU value.
        KeyType keyType = itvIn.getKvitSignKey(receiveReq.getSYSTU());
        return receiveTA(itvIn, strId, types, receiveReq, lkEpvvConnectionParamsName, keyType, isRunning);
    }

    private List<Integer> receiveTA(FoivItv itvIn, String strId, List<String> types, ReceiveReq receiveReq, String lkEpvvConnectionParamsName, KeyType keyType, Supplier<Boolean> isRunning) throws Exception {
        if (receiveReq.getKIND().equals(CommKind.CAB) || requestResultBufferingUse) {
            // one fair lock per strId and key type serialises receiving
            final ReentrantLock lock = receiveTALocksByStrIdKeyType.computeIfAbsent((strId == null ? "" : strId) + "_" + keyType.name(), id -> new ReentrantLock(true));
            // The untimed tryLock lets a free lock be taken without logging a wait; it does not
            // honour the lock's fairness.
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
                // Releasing in finally frees the lock even when receiving throws.
                lock.unlock();
            }
        } else {
            return receiveTA0(itvIn, strId, types, receiveReq, lkEpvvConnectionParamsName, keyType, isRunning);
        }
    }

}
