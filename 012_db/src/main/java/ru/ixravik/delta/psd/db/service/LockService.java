/*
 * Keeps a table of edit locks on report forms, keyed by form code, BIC, report date and segment,
 * and ties each lock to a logged action. Setting a lock saves a row that carries the user and this
 * instance's server port, sends a LOCK_START notice and begins a logged action. The action id is
 * stored in an in-memory map under the request's string form. Each removal path (single lock, per
 * user, per instance and the scheduled expiry sweep) deletes rows and then closes the matching
 * action through logActionEnd. The form code "profile" takes its own branch, with separate texts
 * and a notification map that has no form fields.
 */
package ru.ixravik.delta.psd.db.service;

import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.FormLocks;
import ru.ixravik.delta.psd.db.model.LockInfo;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.FormLocksRepository;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * Сервис для работы с таблицей блокировок
 */
@Service
public class LockService {
    private static final Logger log = LoggerFactory.getLogger(LockService.class);

    @Autowired
    private FormLocksRepository formLocksRepository;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private ConfigProperties props;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private EloOkudRepository eloOkudRepository;
    @Autowired
    private LoggerService loggerService;

    /**
     * The scheduled sweep reads the same property directly through fixedDelayString; this field
     * holds that value with the same 600000 ms (ten minute) default.
     */
    @Value("${form.lock.check.millis:600000}")
    private long checkLockInterval; //период опроса базы с целью проверки старых блокировок
    /**
     * checkUserLocks removes any lock whose lockDate is earlier than now minus this many hours, so
     * with the default 24 a lock set at 09:00 is dropped by the first sweep after 09:00 the next
     * day.
     */
    @Value("${form.lock.validity.hours:24}")
    private long lockValidityPeriod; //период, в часах, после которого блокировка считается не актуальной

    /**
     * Maps FormReq.toString() to the action id returned by logActionBegin; the concurrent map is
     * shared by request threads and the scheduler thread that runs checkUserLocks.
     */
    private final ConcurrentMap<String, Long> actionIdMap = new ConcurrentHashMap<>();
    /**
     * Marker stored in the keyR column in place of a null segment, so save, find and delete by
     * keyR match rows without a segment; rows read back turn it into null again.
     */
    private static final String EMPTY = "$empty$";

    /**
     * Установка запрета на редактирование формы
     */
    public String addFormLockInDb(FormReq formReq) throws LogActionBeginException {
        String user = userRoleService.getUser().getName();
        // The lock date is the current time and the instance id is this server's port; the expiry
        // sweep and deleteAllLocksFromDb select rows by that instance id.
        formLocksRepository.save(new FormLocks(
                formReq.getFormCode(),
                formReq.getRepBic(),
                formReq.getRepDate(),
                formReq.getKeyr() == null ? EMPTY :formReq.getKeyr(),
                user,
                LocalDateTime.now(),
                props.getServerPort()));
        String info;
        // The "profile" comparison ignores case here and in every other branch of this class.
        if(!formReq.getFormCode().equalsIgnoreCase("profile")) {
            info = String.format("Форма %s заблокирована пользователем %s", getNotificationText(formReq), user);
            notificationService.sendMessage(NoticeTopic.LOCK_START, info, getNotificationMap(formReq, user));
        }
        else{
            info = String.format("Профиль заблокирован пользователем %s", user);
            notificationService.sendMessage(NoticeTopic.LOCK_START, info, getNotificationMap(null, user));
        }
        log.debug("addFormLockInDb: {}", info);

        // The action id is keyed by the request's toString; locking the same request again
        // replaces the earlier id, and only the latest one is closed later.
        if(!formReq.getFormCode().equalsIgnoreCase("profile")) {
            this.actionIdMap.put(formReq.toString(), loggerService.logActionBegin(PluginActions.PSD_FORM_EDIT, String.format("Форма %s", getNotificationText(formReq))));
        }
        else{
            this.actionIdMap.put(formReq.toString(), loggerService.logActionBegin(PluginActions.PSD_EDIT_PROFILE, "Изменение параметров расширения"));
        }
        // Records the lock message as the first event of the action just begun.
        loggerService.logEvent(actionIdMap.get(formReq.toString()), info, getClass().getName(), EventStates.EXECUTED);
        return info;
    }

    /**
     * Снятие запрета на редактирование формы
     */
    public String deleteFormLockFromDb(FormReq formReq) {
        String user = userRoleService.getUser().getName();
        //код формы
        if (formReq.getFormCode().contains(" (")) {
            formReq.setFormCode(formReq.getFormCode().split(" ")[1].replace("(", "").replace(")", ""));
        }
        log.debug("deleteFormLockFromDb: formReq '{}'", formReq);
        // A null segment is mapped to the marker, the same way as on save, so the delete matches
        // the stored row.
        int cnt = formLocksRepository.deleteByFormCodeAndBikAndRepDateAndKeyR(formReq.getFormCode(), formReq.getRepBic(), formReq.getRepDate(), formReq.getKeyr() == null ? EMPTY : formReq.getKeyr());
        log.trace("deleteFormLockFromDb: Удалено {} строк", cnt);
        // Notices are sent and the action is closed only if a row was actually removed; otherwise
        // a "not found" text is returned with no notification.
        if (cnt != 0) {
            String info;
            if(!formReq.getFormCode().equalsIgnoreCase("profile")) {
                info = String.format("Форма %s разблокирована пользователем %s", getNotificationText(formReq), user);
                notificationService.sendMessage(NoticeTopic.LOCK_END, info, getNotificationMap(formReq, user));
            }
            else{
                info = String.format("Профиль разблокирован пользователем %s", user);
                notificationService.sendMessage(NoticeTopic.LOCK_END, info, getNotificationMap(null, user));
            }
            log.debug("deleteFormLockFromDb: {}", info );
            logActionEnd(formReq, info);
            return info;
        } else {
            return !formReq.getFormCode().equalsIgnoreCase("profile") ? String.format("Форма %s не найдена", getNotificationText(formReq)) : "Блокировка профиля не найдена";
        }
    }

    /**
     * Снятие всех блокировок пользователя
     *
     * @param userName имя пользователя
     */
    public String deleteFormLocksFromDb(String userName) {
        // Rows are read before deletion so that each one's logged action can still be closed after
        // the delete.
        List<FormLocks> formLocksList = formLocksRepository.findByUserName(userName);
        formLocksRepository.deleteByUserName(userName);
        String info = String.format("Разблокированы все формы пользователя %s", userName);
        // One notice covers all the user's forms, and its data map carries only pluginId and
        // userName.
        notificationService.sendMessage(NoticeTopic.LOCK_END, info, getNotificationMap(null, userName));
        log.debug("deleteFormLocksFromDb: {}", info );
        for (FormLocks formLock: formLocksList) {
            // Rebuilds a request from the stored row, turning the marker back into null, so that
            // its toString can be looked up in actionIdMap.
            FormReq formReq = new FormReq(formLock.getFormCode(),formLock.getRepDate(), formLock.getBik(), formLock.getKeyR().equals(EMPTY) ? null : formLock.getKeyR());
            logActionEnd(formReq, String.format("Форма %s разблокирована", getNotificationText(formReq)));
        }

        return info;
    }

    /**
     * Удаление всех локов текущего инстанса
     */
    public String deleteAllLocksFromDb() {
        // Selects only locks set by this instance (its server port); unlike the other removal
        // paths, no notification is sent.
        List<FormLocks> formLocksList = formLocksRepository.findByInstId(props.getServerPort());
        formLocksRepository.deleteByInstId(props.getServerPort());
        for (FormLocks formLock: formLocksList) {
            FormReq formReq = new FormReq(formLock.getFormCode(),formLock.getRepDate(), formLock.getBik(), formLock.getKeyR().equals(EMPTY) ? null : formLock.getKeyR());
            logActionEnd(formReq, String.format("Форма %s разблокирована", getNotificationText(formReq)));
        }

        return "Разблокированы все формы всех пользователей";
    }

    /**
     * Does nothing unless an action id is recorded for this request. Otherwise it logs the event,
     * ends the action with the same description used when it began, and removes the entry so a
     * later lock starts fresh.
     */
    private void logActionEnd(FormReq formReq, String info) {
        if (this.actionIdMap != null && !this.actionIdMap.isEmpty() && this.actionIdMap.get(formReq.toString()) != null) {
            loggerService.logEvent(this.actionIdMap.get(formReq.toString()), info, this.getClass().getName(), EventStates.EXECUTED);
            loggerService.logActionEnd(this.actionIdMap.get(formReq.toString()),
                    !formReq.getFormCode().equalsIgnoreCase("profile") ? String.format("Форма %s", getNotificationText(formReq))
                    : "Изменение параметров расширения",
                    ActionStates.EXECUTED);
            this.actionIdMap.remove(formReq.toString());
        }
    }

    /**
     * Формат для передачи в API уведомлений
     */
    private Map<String, Object> getNotificationMap(FormReq formReq, String userName) {
        // pluginId is always present; a request adds bik, date as yyyy-MM-dd, key_r, code and
        // userName, while a null request adds only userName, and only when that is not null.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("pluginId", props.getPluginId());
        if ( formReq != null ) {
            dataMap.put("bik", formReq.getRepBic());
            dataMap.put("date", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"));
            dataMap.put("key_r", formReq.getKeyr());
            dataMap.put("code", formReq.getFormCode());
            dataMap.put("userName", userName);
        } else if ( userName != null) {
            dataMap.put("userName", userName);
        }
        return dataMap;
    }

    /**
     * Формат для сообщения в лог блокировок
     */
    public String getNotificationText(FormReq formReq) {
        String info;
        // The segment clause is added only when keyr is set and is not the marker. The text
        // combines the OKUD name from eloOkudRepository, the internal code, the optional segment,
        // the date as yyyy-MM-dd and the BIC.
        if (formReq.getKeyr() != null && !formReq.getKeyr().equals(EMPTY)) {
            info = String.format("%s (внутренний код %s, сегмент %s) на дату %s КО %s",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()),
                    formReq.getFormCode(),
                    formReq.getKeyr(),
                    DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                    formReq.getRepBic());
        } else {
            info = String.format("%s (внутренний код %s) на дату %s КО %s",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()),
                    formReq.getFormCode(),
                    DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                    formReq.getRepBic());
        }
        return info;
    }

    /**
     * Проверка блокировки, выставленной пользователем
     */
    public LockInfo checkFormLock(FormReq formReq) {
        // A null segment is mapped to the marker so it matches stored rows; when no row is found
        // the result has lock false with no user or date.
        FormLocks formLocks = formLocksRepository.findByFormCodeAndBikAndRepDateAndKeyR(formReq.getFormCode(), formReq.getRepBic(),
                formReq.getRepDate(), formReq.getKeyr() == null ? EMPTY : formReq.getKeyr());
        LockInfo lockInfo;
        //если блокировка еще не установлена
        if (formLocks == null) {
            lockInfo = LockInfo.builder().lock(false).build();
        } else {
            lockInfo = LockInfo.builder().lock(true).userName(formLocks.getUserName()).lockDate(formLocks.getLockDate()).build();
        }
        return lockInfo;
    }

    /**
     * Получение списка локов из базы
     *
     * @param userName имя пользователя, null - все локи
     */
    public List<FormLocks> getFormLocks(String userName) {
        List<FormLocks> lockList;
        if (userName == null) {
            // A null userName returns the locks of all users and all instances.
            lockList = formLocksRepository.findAllBy();
        } else {
            lockList = formLocksRepository.findByUserName(userName);
        }
        // The returned entities are rewritten for display: the code becomes "OKUD (code)", the
        // format that deleteFormLockFromDb later strips, and the marker becomes an empty string.
        for (FormLocks lock: lockList) {
            lock.setFormCode(String.format("%s (%s)", eloOkudRepository.getFormOkud(lock.getFormCode()), lock.getFormCode()));
            if (lock.getKeyR().equals("$empty$")) {
                lock.setKeyR("");
            }
        }
        return lockList;
    }

    /**
     * Проверка блокировок, выставленных пользователем на предмет истечения времени их действия
     */
    @Scheduled(initialDelay = 60000, fixedDelayString = "${form.lock.check.millis:600000}")
    public void checkUserLocks() throws InterruptedException, ExecutionException, TimeoutException, MalformedURLException {
        log.trace("checkUserLocks started...");
        // Cutoff time; for example, at 10:00 with the default 24 hours it is 10:00 the previous
        // day, and only locks of this instance set strictly before it expire.
        LocalDateTime localDateTime = LocalDateTime.now().minusHours(lockValidityPeriod);
        // The expired rows are listed before the delete that uses the same cutoff, so their
        // notices and action ends can still be built from them.
        List<FormLocks> formLocksList = formLocksRepository.findByInstIdAndLockDateBefore(props.getServerPort(), localDateTime);
        int cnt = formLocksRepository.deleteByInstIdAndLockDateBefore(props.getServerPort(), localDateTime);
        //рассылаем уведомления о разблоке
        if (cnt != 0) {
            for (FormLocks formLock : formLocksList) {
                FormReq formReq = new FormReq(formLock.getFormCode(), formLock.getRepDate(), formLock.getBik(), formLock.getKeyR().equals(EMPTY) ? null : formLock.getKeyR());
                // Profile locks get a fixed text and a notification map without form fields,
                // though it still carries the user stored on the row.
                boolean profile = formReq.getFormCode().equalsIgnoreCase("profile");
                String info = profile ? "Профиль разблокирован в связи с истечением максимального времени действия блокировки"
                        : String.format("Форма %s разблокирована в связи с истечением максимального времени действия блокировки", getNotificationText(formReq));
                notificationService.sendMessage(NoticeTopic.LOCK_END, info, getNotificationMap(profile ? null : formReq, formLock.getUserName()));
                log.debug("checkUserLocks: {}", info );
                logActionEnd(formReq, info);
            }
        }
    }

}
