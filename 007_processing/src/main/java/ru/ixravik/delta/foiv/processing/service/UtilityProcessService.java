package ru.ixravik.delta.foiv.processing.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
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

    public Integer getIntId(String strId) throws BankIdCheckException {
        return BankIdUtil.intIdFromStrId(strId);
    }

    /**
     * Список файлов каталога АФ потока. Every regular file of the directory is listed, sorted by
     * name, so that a name the stream does not accept is rejected by the name check and not left
     * in place. A missing or unreadable directory gives an empty list.
     */
    public List<DataFileInfo> getDataFileList(FoivItv itv, String dir) {
        List<DataFileInfo> dataFileList = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (files == null) {
            log.trace("getDataFileList: itv '{}' dir '{}' нет файлов", itv, dir);
            return dataFileList;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            dataFileList.add(DataFileInfo.builder()
                    .filePath(file.getParent())
                    .fileType(FileUtil.getFileExtUpper(file.getName()))
                    .itv(itv)
                    .itvId(itv.getId())
                    .fileName(file.getName())
                    .fileLen(file.length())
                    .fileDate(new Date(file.lastModified()))
                    .selected(true)
                    .ok(true)
                    .build());
        }
        return dataFileList;
    }

    /**
     * A negative duration, seen when the system clock is set back, is taken as zero.
     */
    public Duration checkNegative(Duration duration) {
        return duration.isNegative() ? Duration.ZERO : duration;
    }

    /**
     * Время ожидания в секундах в виде ЧЧ:ММ:СС, e.g. 15 gives "00:00:15".
     */
    public String getTime(int seconds) {
        return DurationFormatUtils.formatDuration(seconds * 1000L, "HH:mm:ss", true);
    }

    /**
     * Null passes through; a longer text is cut to maxLen characters.
     */
    public String truncate(String str, int maxLen) {
        return str == null || str.length() <= maxLen ? str : str.substring(0, maxLen);
    }

    /**
     * Checks the name part before the first dot against the stream mask. The mask may hold several
     * patterns separated by ';'; an empty mask sets no restriction.
     */
    public boolean isNameMatches(String fileName, String mask) {
        if (mask == null || mask.isEmpty()) {
            return true;
        }
        String name = fileName.split("\\.")[0];
        return Arrays.stream(mask.split(";")).anyMatch(m -> !m.isEmpty() && Pattern.matches(m, name));
    }

    /**
     * Case-insensitive check that the name starts with one of the prefixes.
     */
    public boolean startsWith(String fileName, List<String> prefixList) {
        return prefixList.stream().anyMatch(p -> fileName.toUpperCase().startsWith(p.toUpperCase()));
    }

    public MultipartFile convert(File file) throws IOException {
        return FileProcessService.convert(file);
    }

    /**
     * Перемещение файла с заменой существующего. A failure is only logged.
     */
    public void moveFile(String source, String dest) {
        try {
            Path destPath = Paths.get(dest);
            if (destPath.getParent() != null) {
                Files.createDirectories(destPath.getParent());
            }
            Files.move(Paths.get(source), destPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            log.error(String.format("Ошибка при перемещении файла %s в %s. %s", source, dest, e.getMessage()));
        }
    }

    /**
     * Перемещение файла в каталог ошибок с протоколом: the message is written next to the moved
     * file as "<name>.err".
     */
    public void moveFile(String source, String dest, String message) {
        moveFile(source, dest);
        File destFile = new File(dest);
        createProtocol(destFile.getParent(), destFile.getName(), message != null ? message : "");
    }

    /**
     * Moves the file of dataFileInfo into dir, with its comment as the protocol.
     */
    public void moveFile(DataFileInfo dataFileInfo, String dir) {
        moveFile(dataFileInfo.getFilePath() + File.separator + dataFileInfo.getFileName(),
                dir + File.separator + dataFileInfo.getFileName(), dataFileInfo.getComment());
    }

    /**
     * Конверт пакета ТА: a zip archive that holds the data file under its own name.
     */
    public InputStream makeEnvelope(DataFileInfo dataFileInfo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             FileInputStream input = new FileInputStream(new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName()))) {
            zip.putNextEntry(new ZipEntry(dataFileInfo.getFileName()));
            IOUtils.copy(input, zip);
            zip.closeEntry();
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Распаковка транспортного zip-архива в каталог. Names without the UTF-8 flag are read as
     * cp866, as written by Windows archivers. Only the file name of each entry is kept, so no entry
     * lands outside dir. Returns the names written.
     */
    public List<String> extractZip(InputStream inputStream, String dir, String fileExt) throws IOException {
        log.trace("extractZip: dir '{}' fileExt '{}'", dir, fileExt);
        List<String> entryList = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(inputStream, Charset.forName("cp866"))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = FilenameUtils.getName(entry.getName());
                if (name.isEmpty()) {
                    continue;
                }
                Files.copy(zip, Paths.get(dir, name), StandardCopyOption.REPLACE_EXISTING);
                entryList.add(name);
            }
        }
        return entryList;
    }
}
