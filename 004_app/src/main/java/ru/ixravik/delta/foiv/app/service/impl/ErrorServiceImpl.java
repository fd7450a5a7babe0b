/*
 * Collects error messages into a queue and mails them in batches, either when the queue reaches a
 * size limit or when a timed check finds that the interval since the batch started has passed.
 * addError filters each message by level and by whether any mail address can receive it, then
 * queues it under a shared lock. sendAll mails the whole batch to the common address, then
 * regroups messages by strId and mails each group to that profile's admin addresses. Profile data
 * comes from ProfileUpdateEvent or setProfileInfo. Test mode skips the filters and logs instead of
 * mailing.
 */
package ru.ixravik.delta.foiv.app.service.impl;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.dto.ErrorMessage;
import ru.ixravik.delta.foiv.common.enums.ErrorLevel;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateDto;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateEvent;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.ErrorService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@Service
public class ErrorServiceImpl implements ErrorService {
    private static final Logger log = LoggerFactory.getLogger(ErrorServiceImpl.class);
    /**
     * Mail subject format; %d receives the number of messages in that mail.
     */
    private static final String MAIL_ERROR_TOPIC = "ПП Дельта. ФОИВ. Сообщения: %d";

    final ConfigService configService;
    final ShellService shellService;
    /**
     * Set once in init from configService.isModeLdap(); when false, nothing is queued or sent
     * outside test mode.
     */
    boolean canSend;
    @Value("${foiv.error.send.test:false}")
    private boolean testMode;
    @Value("${foiv.error.send.enable:true}")
    private boolean enableSend;
    @Value("${foiv.error.send.size:25}")
    private int countToSend;
    @Value("${foiv.error.send.interval:30}")
    private int delayBeforeSend;
    @Value("${foiv.error.send.level:ERROR}")
    private String levelToSend;
    /**
     * Start of the current batch; reset when the first message enters an empty queue and after
     * each send, so the interval counts from the oldest pending message.
     */
    LocalDateTime lastTs;
    /**
     * Levels accepted by addError, derived from levelToSend by setLevels.
     */
    Set<ErrorLevel> levels;
    private final ConcurrentLinkedQueue<ErrorMessage> errors = new ConcurrentLinkedQueue<>();
    private int testMsgNum = 0;
    private final Map<String, ProfileUpdateDto> profileInfo = new ConcurrentHashMap<>();
    /**
     * Guards the queue, the send flags and profileInfo updates so that queuing, sending and
     * clearing never interleave.
     */
    private final Object lock = new Object();

    public ErrorServiceImpl(ConfigService configService, ShellService shellService) {
        this.configService = configService;
        this.shellService = shellService;
    }

    @PostConstruct
    void init(){
        setLastTs();
        // Clamps the batch size to 1..500, so a configured 0 becomes 1 and 1000 becomes 500.
        this.countToSend = limitInt(countToSend, 1, 500);
        // Interval in minutes, clamped to 3..600.
        this.delayBeforeSend = limitInt(delayBeforeSend, 3, 600);
        this.canSend = configService.isModeLdap();
        setLevels(levelToSend);
        log.trace("ErrorService init: can={}, enable={}, count={}, interval={} levels={}",
                canSend, enableSend, countToSend, delayBeforeSend, levels);
    }
    @EventListener(ProfileUpdateEvent.class)
    public void updateProfileInfo(ProfileUpdateEvent profileUpdateEvent){
        synchronized (lock) {
            this.profileInfo.clear();
            // The map is cleared and refilled rather than replaced, so holders of this map see the
            // new profiles.
            profileUpdateEvent.getInfo().keySet().forEach(strId -> this.profileInfo.put(strId, profileUpdateEvent.getInfo().get(strId)));
        }
        log.trace("ErrorService updateProfileInfo: {}", profileInfo);
    }

    public void setProfileInfo(Map<String, ProfileUpdateDto> profileInfo){
        synchronized (lock) {
            this.profileInfo.clear();
            profileInfo.keySet().forEach(strId -> this.profileInfo.put(strId, profileInfo.get(strId)));
        }
        log.trace("ErrorService setProfileInfo: {}", this.profileInfo);
    }
    @Override
    public void enableSend(){
        if(enableSend) return;
        synchronized (lock) {
            enableSend = true;
        }
    }
    @Override
    public void disableSend(){
        if(!enableSend) return;
        synchronized (lock) {
            enableSend = false;
        }
    }
    @Override
    public void cleanAndEnableSend(){
        // Drops pending messages without mailing them and restarts the batch timer.
        synchronized (lock){
            if(!errors.isEmpty())
                errors.removeIf(e -> true);
            enableSend = true;
            setLastTs();
        }
    }
    @Override
    public void sendAndDisableSend(){
        // Flushes the queue before the flag turns off, so queued messages are not lost.
        synchronized (lock){
            if(!errors.isEmpty())
                sendAll();
            enableSend = false;
        }
    }
    public void setLevel(ErrorLevel level){
        synchronized (lock) {
            setLevels(level.name());
        }
    }
    @Override
    public void addError(ErrorMessage message){
        // Skip messages that cannot be delivered to anybody or have a filtered-out level
        if(!testMode && (!canSend || !enableSend
                || (message.getStrId() == null && !shellService.isValidMailAddress())
                || (message.getStrId() != null && !shellService.isValidMailAddress() && !hasValidAdminMails(message.getStrId()))
                || !levels.contains(message.getLevel()))){
            log.trace("ErrorService addError skip: {}", message.getInfo());
            return;
        }
        synchronized (lock) {
            // The first message of a batch restarts the interval timer.
            if(errors.isEmpty())
                setLastTs();
            // A strId unknown to profileInfo is reset, so the message still goes out in the common
            // mail.
            if(message.getStrId() != null && !isProfileWithStrId(message.getStrId())) {
                log.warn("ErrorService addError invalid strId: {}/{}", message.getSource(), message.getStrId());
                message.resetStrId();
            }
            errors.add(message);
            // Reaching the size limit sends at once, without waiting for the scheduled check.
            if(errors.size() >= countToSend)
                sendAll();
        }
    }

    /**
     * Runs 20 s after startup, then 60 s after each run ends; with interval 30 a batch started at
     * 10:00 goes out at the first run after 10:30.
     */
    @Scheduled(initialDelay = 20 * 1000, fixedDelay = 60 * 1000)
    public void checkAndSend(){
        if(!canSend && !testMode)
            return;
        synchronized (lock) {
            if(testMode) {
                // In test mode each run queues one generated message; addError re-enters the same
                // lock, which Java monitors allow.
                ErrorMessage msg = genTestErrorMessage();
                log.trace("ErrorService checkAndSend gen test: {}#{}", msg.getLevel().name(), testMsgNum);
                addError(msg);
            }
            if(errors.isEmpty()) return;
            if(LocalDateTime.now().isAfter(lastTs.plusMinutes(delayBeforeSend))) {
                int cnt = errors.size();
                sendAll();
                log.info("ErrorService checkAndSend: send by interval {}/{}", cnt, delayBeforeSend);
            }
        }
    }

    private ErrorMessage genTestErrorMessage(){
        // Numbering yields ERROR for odd numbers and WARN for even, and a strId on every third: #1
        // ERROR, #2 WARN, #3 ERROR with a strId, #6 WARN with a strId.
        testMsgNum++;
        String strId = null;
        if(testMsgNum % 3 == 0)
            strId = getStrId();
        return ErrorMessage.makeError("Тест", "Тестовое сообщение #"+testMsgNum,
                testMsgNum % 2 != 0 ? ErrorLevel.ERROR : ErrorLevel.WARN, strId);
    }

    private boolean isProfileWithStrId(String strId){
        return profileInfo.containsKey(strId);
    }

    private boolean hasValidAdminMails(String strId){
        ProfileUpdateDto info = profileInfo.get(strId);
        return info != null && info.hasValidMails();
    }

    private String getStrId(){
        if(profileInfo.isEmpty()) return null;
        // Returns an arbitrary key, whichever the map iterates first.
        return profileInfo.keySet().stream().findFirst().orElse(null);
    }

    private String[] getValidAdminMails(String strId){
        ProfileUpdateDto info = profileInfo.get(strId);
        return info == null ? null : info.getValidMails();
    }

    // Sends all queued messages to the common address, then per profile to its admin addresses
    private void sendAll(){
        // Callers hold lock, so the count, the mail text and the clearing all cover the same queue
        // contents.
        int cnt = errors.size();
        String msg = errors.stream().map(ErrorMessage::getInfo)
                .collect(Collectors.joining("\n"));
        if(testMode)
            log.trace("ErrorService test: {}", msg);
        else
            shellService.asyncSendMail(String.format(MAIL_ERROR_TOPIC, cnt), msg);

        // Groups messages that carry a strId into (count, joined text) per profile; a profile with
        // no valid admin addresses gets no separate mail, though its messages were already in the
        // common mail.
        Map<String, Pair<Integer, String>> errs = errors.stream()
                        .filter(e -> e.getStrId() != null)
                .collect(Collectors.groupingBy(ErrorMessage::getStrId,
                                Collectors.collectingAndThen(Collectors.toList(),
                                        e -> Pair.create(e.size(),
                                                e.stream().map(ErrorMessage::getInfo)
                                                        .collect(Collectors.joining("\n"))))));
        errs.forEach((strId, pair) -> {
            String[] addr = getValidAdminMails(strId);
            if(addr != null && addr.length > 0) {
                if (testMode)
                    log.trace("ErrorService test: ({})/{}", strId, pair.getSecond());
                else
                    shellService.asyncSendMailToAddress(String.format(MAIL_ERROR_TOPIC, pair.getFirst()),
                            pair.getSecond(), false, addr);
            }
        });
        // Clears the queue and restarts the timer whether or not each mail call succeeded.
        errors.removeIf(e -> true);
        setLastTs();
        log.info("ErrorService send {}", cnt);
    }

    private static int limitInt(int val, int min, int max){
        return Math.min(Math.max(val, min), max);
    }

    private void setLastTs(){
        lastTs = LocalDateTime.now();
    }

    private void setLevels(String level){
        if(level == null){
            levels = Set.of(ErrorLevel.ERROR);
            return;
        }
        // Case and surrounding spaces are ignored: " warn" selects ERROR and WARN; null or any
        // value other than ERROR or WARN selects ERROR alone.
        switch (level.toUpperCase().trim()){
            case "ERROR":
                levels = Set.of(ErrorLevel.ERROR);
                break;
            case "WARN":
                levels = Set.of(ErrorLevel.ERROR, ErrorLevel.WARN);
                break;
            default:
                levels = Set.of(ErrorLevel.ERROR);
        }
    }

}
