package ru.ixravik.delta.foiv.processing.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.model.ProcessInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

@Service
@Slf4j
public class UtilityProcessService {

    @Autowired
    private NotifyService notifyService;

    /**
     * Topics not listed here are sent with a null description.
     */
    private static final Map<NoticeTopic, String> topicInfo = new HashMap<>();
    static {
        topicInfo.put(NoticeTopic.MONITOR_REFRESH, "Обновление монитора обработки");
        topicInfo.put(NoticeTopic.INBOX_REFRESH, "Обновление вкладки \"Входящие\"");
        topicInfo.put(NoticeTopic.OUTBOX_REFRESH, "Обновление вкладки \"Исходящие\"");
        topicInfo.put(NoticeTopic.TRANSFER_REFRESH, "Обновление статус-бара формирования АФ TRANSFER");
    }

    public void createProtocol (String filePath, String fileName, String message) {
        createProtocol (filePath, fileName, message, "err");
    }

    public void createProtocol (String filePath, String fileName, String message, String fileExt) {
        StringBuilder protocolName = new StringBuilder();
        // Only the part before the first dot is kept, so "report.v2.xml" becomes "report.err". A
        // name without a dot is used whole.
        protocolName.append(fileName.split("\\.")[0])
                     .append(".").append(fileExt);

        try(FileOutputStream fos = new FileOutputStream(filePath + File.separator + protocolName)) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            fos.write(bytes);
        } catch(IOException e){
            log.error(e.getMessage());
        }
    }

    public void refreshMonitor (ProcessInfo processInfo, NoticeTopic topic, LocalDateTime localDateTime) {
        log.trace ("refreshMonitor: processInfo '{}'", processInfo);
        // One timestamp feeds both the process date and the send time. The process date is only
        // filled in when absent.
        if (localDateTime == null)
            localDateTime = LocalDateTime.now();
        if (processInfo.getProcessDate() == null)
            processInfo.setProcessDate(DateUtil.fromDate (Timestamp.valueOf(localDateTime), "yyyy-MM-dd HH:mm:ss"));
        processInfo.setSendTime(Timestamp.valueOf(localDateTime));

        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = new HashMap<>();
        try {
            // If conversion fails the empty map is still sent, so the notification goes out
            // without data.
            map = mapper.convertValue(processInfo, Map.class);
        } catch (Exception e) {
            log.error (e.getMessage());
        }

        log.trace ("refreshMonitor: map '{}'", map);
        boolean result = notifyService.sendMessage(topic, topicInfo.get(topic), map);
        log.trace ("refreshMonitor: result '{}' info '{}'", result, topicInfo.get(topic));
        if (!result)
            log.warn("refreshMonitor: Неудачная попытка оправки уведомления result: '{}' info '{}'", result, topicInfo.get(topic));
    }

    public void refreshMonitor (ProcessInfo processInfo) {
        refreshMonitor(processInfo, NoticeTopic.MONITOR_REFRESH, null);
    }

    public void refreshMonitor (ProcessInfo processInfo, LocalDateTime localDateTime) {
        refreshMonitor(processInfo, NoticeTopic.MONITOR_REFRESH, localDateTime);
    }

    public void refreshMonitor (String message, NoticeTopic topic) {
        // Map.of rejects null, so a null message throws NullPointerException.
        boolean result = notifyService.sendMessage(topic, topicInfo.get(topic), Map.of("message", message));
        log.trace ("refreshMonitor: result '{}' info '{}'", result, topicInfo.get(topic));
    }

    public String strIdFromIntId(Integer intId) {
        String strId = null;
        try {
            strId = BankIdUtil.strIdFromIntId(intId);
        } catch (BankIdCheckException e) {
            // Conversion errors are logged and null is returned.
            log.error(String.format("Ошибка получения строкового идентификатора филиала по целочисленному идентификатору. %s", e.getMessage()));
        }
        return strId;
    }

    public FoivItv getFoivItv (String itvId) {
        for (FoivItv itv : FoivItv.values()) {
            if (itv.getId().equals(itvId))
                return itv;
        }
        // Unknown ids give null.
        return null;
    }

    public String escapeSql (String str) {
        // Escapes LIKE wildcards with a backslash, so "a_b%" becomes "a\_b\%". Null passes
        // through.
        String result = str == null?null:str.replace("_", "\\_").replace("%","\\%");
        log.trace ("escapeSql: str '{}' result '{}'", str, result);
        return result;
    }
}
