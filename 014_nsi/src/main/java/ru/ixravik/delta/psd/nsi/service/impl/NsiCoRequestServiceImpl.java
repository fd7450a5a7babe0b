/*
 * Fetches classifier data over HTTP from the service reached through ConfigService.makeShellUri
 * and keeps an in-memory catalogue of classifier descriptions. getClsBase and getNewClsDesc each
 * send a GET, check the HTTP status and then the Result code, and turn Result data into DTO lists
 * with a JSON mapper that ignores unknown properties; getClsTitle builds on getClsBase. getClsFile
 * downloads a classifier archive as bytes, writes it to a temporary file and checks its size
 * against Content-Length. updateClsDesc and listClsDesc share the static listBase and listDesc
 * lists, which are seeded in a static block and guarded by a lock on listDesc.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.common.utulity.HttpUtil;
import ru.ixravik.delta.common.utulity.MapperUtil;
import ru.ixravik.delta.psd.nsi.dto.CoClsBase;
import ru.ixravik.delta.psd.nsi.dto.CoClsDesc;
import ru.ixravik.delta.psd.nsi.dto.CoClsFile;
import ru.ixravik.delta.psd.nsi.enums.NsiCoFileStatus;
import ru.ixravik.delta.psd.nsi.enums.NsiCoStatus;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;
import ru.ixravik.delta.psd.nsi.service.NsiCoEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiCoRequestService;
import ru.ixravik.delta.psd.shellapi.model.Result;

@Service
public class NsiCoRequestServiceImpl implements NsiCoRequestService {
    private static final Logger log = LoggerFactory.getLogger(NsiCoRequestServiceImpl.class);
    /**
     * Filled either with the HTTP status value and the whole response, or with the Result code and
     * message.
     */
    static final String FILESERR = "Ошибка при получении описаний классификаторов: %d/%s";
    static final String DATAERR = "Ошибка в описаниях классификаторов: %s";
    static final String ARJERR = "Ошибка при получении содержимого классификатора %s/%s: %s";
    /**
     * Arguments in order: name, version, file name from the header, written length, then expected
     * length.
     */
    static final String FILELENERR = "Ошибка при сохранении содержимого классификатора %s/%s(%s): несоответствие длины %d/%d";
    /**
     * Static, so every instance shares it; after class initialisation it is changed only inside
     * updateClsDesc, under the listDesc lock.
     */
    static final List<CoClsBase> listBase = new ArrayList<>();
    /**
     * Read and changed only while holding its own monitor, apart from the static initialiser.
     */
    static final List<CoClsDesc> listDesc = new ArrayList<>();
    private final NsiCoEntityService nsiCoEntityService;
    private final ConfigService configService;

    // initial set of known classifiers with their versions
    static {
        // Each seed pairs a CoClsBase with a CoClsDesc that holds a version date string and an
        // availability flag; EE_DAT is the one seeded with false.
        CoClsBase clsBase = new CoClsBase("BASE_RAT", "Информационные данные для форм 0409128 и 0409129");
        listBase.add(clsBase);
        listDesc.add(new CoClsDesc(clsBase, "28.10.2024", true));
        clsBase = new CoClsBase("CURRLIST", "Номенклатура валют");
        listBase.add(clsBase);
        listDesc.add(new CoClsDesc(clsBase, "05.08.2024", true));
        clsBase = new CoClsBase("DOC_PERS", "Коды документов, удостоверяющих личность");
        listBase.add(clsBase);
        listDesc.add(new CoClsDesc(clsBase, "19.06.2024", true));
        clsBase = new CoClsBase("EE_DAT", "Описание видов банковских карт и систем расчета");
        listBase.add(clsBase);
        listDesc.add(new CoClsDesc(clsBase, "04.12.2024", false));
        clsBase = new CoClsBase("FM_NOM", "Номенклатура по формам 0409357-0409362");
        listBase.add(clsBase);
        listDesc.add(new CoClsDesc(clsBase, "25.10.2024", true));
    }

    public NsiCoRequestServiceImpl(NsiCoEntityService nsiCoEntityService, ConfigService configService) {
        this.nsiCoEntityService = nsiCoEntityService;
        this.configService = configService;
    }

    @Override
    public List<CoClsBase> getClsBase() throws NsiCoException {
        RestTemplate restTemplate = new RestTemplate();
        URI uri = configService.makeShellUri("/classifiers/list");
        Result result;
        try {
            ResponseEntity<Result> responseEntity = restTemplate.getForEntity(uri, Result.class);
            if (responseEntity.getStatusCode() != HttpStatus.OK) {
                throw new NsiCoException(String.format(FILESERR, responseEntity.getStatusCodeValue(), responseEntity));
            }
            result = responseEntity.getBody();
        } catch (RestClientException ex) {
            throw new NsiCoException(ex.getMessage());
        }
        log.trace("getClsBase result: {}", (result == null) ? "null" : result.toString());
        // A non-zero resultCode is treated as a server-side failure even though HTTP returned 200.
        if (result != null && result.getResultCode() != 0) {
            throw new NsiCoException(String.format(FILESERR, result.getResultCode(), result.getMessage()));
        }
        List<CoClsBase> clsBase = List.of();
        if (result != null && result.getData() != null) {
            try {
                // Because unknown properties are ignored, extra fields in the data are allowed; a
                // shape that cannot be converted raises IllegalArgumentException, which is
                // reported through DATAERR.
                ObjectMapper jsonMapper = MapperUtil.getJsonMapper(MapperUtil.Features.FAIL_ON_UNKNOWN_PROPERTIES_OFF);
                clsBase = jsonMapper.convertValue(result.getData(), new TypeReference<>() {
                });
            } catch (IllegalArgumentException ex) {
                throw new NsiCoException(String.format(DATAERR, ex.getMessage()));
            }
        }
        return clsBase;
    }


    @Override
    public Map<String, String> getClsTitle() throws NsiCoException {
        // Collectors.toMap throws IllegalStateException when two classifiers share a name, and
        // NullPointerException when a title is null.
        return getClsBase().stream().collect(Collectors.toMap(CoClsBase::getName, CoClsBase::getTitle));
    }


    @Override
    public List<CoClsDesc> getNewClsDesc(LocalDateTime lastGet) throws NsiCoException {
        // With no lastGet, the window starts INTERVAL hours before now; for example, INTERVAL 24
        // asks for files newer than 24 hours ago. A missing value or a lookup failure leaves hours
        // at 0, so the window starts at the current moment.
        if (lastGet == null) {
            int hours = 0;
            try {
                Integer interval = nsiCoEntityService.getNsiCoStatusInteger(NsiCoStatus.INTERVAL);
                if (interval != null) {
                    hours = interval;
                }
            } catch (NsiCoException ignore) {
            }
            lastGet = LocalDateTime.now().minusHours(hours);
        }
        // The fourteen-digit timestamp is added to the query string as-is, with no further
        // encoding.
        String fromTime = DateUtil.fromLocalDateTime(lastGet, "yyyyMMddHHmmss");
        log.trace("getNewClsDesc fromTime: {}", fromTime);
        // Starts as a mutable empty list and is returned unchanged when the result or its data is
        // null.
        List<CoClsDesc> clsDesc = new ArrayList<>();
        RestTemplate restTemplate = new RestTemplate();
        URI uri = configService.makeShellUri("/classifiers/files?fromTime=" + fromTime);
        Result result;
        try {
            ResponseEntity<Result> responseEntity = restTemplate.getForEntity(uri, Result.class);
            if (responseEntity.getStatusCode() != HttpStatus.OK) {
                throw new NsiCoException(String.format(FILESERR, responseEntity.getStatusCodeValue(), responseEntity));
            }
            result = responseEntity.getBody();
        } catch (RestClientException ex) {
            throw new NsiCoException(ex.getMessage());
        }
        log.trace("getNewClsDesc result: {}", (result == null) ? "null" : result.toString());
        if (result != null && result.getResultCode() != 0) {
            throw new NsiCoException(String.format(FILESERR, result.getResultCode(), result.getMessage()));
        }
        if (result != null && result.getData() != null) {
            try {
                ObjectMapper jsonMapper = MapperUtil.getJsonMapper(MapperUtil.Features.FAIL_ON_UNKNOWN_PROPERTIES_OFF);
                clsDesc = jsonMapper.convertValue(result.getData(), new TypeReference<>() {
                });
            } catch (IllegalArgumentException ex) {
                throw new NsiCoException(String.format(DATAERR, ex.getMessage()));
            }
        }
        return clsDesc;
    }

    @Override
    public CoClsFile getClsFile(final String name, final String version) throws NsiCoException {
        log.info("getClsFile {}/{}", name, version);
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(configService.makeShellUri("/classifiers/arj"));
        uriBuilder.queryParam("refname", name);
        uriBuilder.queryParam("dateversion", version);
        RestTemplate restTemplate = new RestTemplate();
        try {
            final ResponseEntity<byte[]> responseEntity = restTemplate.getForEntity(uriBuilder.build().toUri(), byte[].class);
            if (responseEntity.getStatusCode() != HttpStatus.OK) {
                // Reached only for statuses that RestTemplate does not throw on itself; 4xx/5xx
                // arrive as HttpStatusCodeException in the outer catch.
                String errText = getArjMessage(responseEntity.getStatusCode());
                log.error("getClsFile request code: {}/{}", responseEntity.getStatusCode(), errText);
                throw new NsiCoException(String.format(ARJERR, name, version, errText));
            }
            HttpHeaders headers = responseEntity.getHeaders();
            final String filename = HttpUtil.getHeadersAttachFilename(headers);
            // Returns -1 when Content-Length is missing or is not a number, and the check below
            // rejects that.
            final long filelen = getHeaderFilelen(headers);
            if (filename == null || filelen < 0 || !responseEntity.hasBody()) {
                log.error("getClsFile file error: {}/{}/{}", filename, filelen, responseEntity.hasBody());
                throw new NsiCoException(String.format(ARJERR, name, version,
                        "Файл с данными отсутствует или имеет нулевую/неопределенную длину"));
            }
            final CoClsFile coClsFile = new CoClsFile(filename, filelen);
            Path tmpFile = null;
            try (final ByteArrayInputStream bais = new ByteArrayInputStream(
                    Objects.requireNonNull(responseEntity.getBody()))) {
                // The temp file passes to the caller through setFile on both LOADED and
                // ERROR-by-length outcomes; it is deleted here only when writing fails.
                tmpFile = Files.createTempFile("cls_data", ".dat");
                Files.copy(bais, tmpFile, StandardCopyOption.REPLACE_EXISTING);
                final File nsiFile = tmpFile.toFile();
                // Checks the bytes actually written against the header; for example, a header of
                // 1024 with 1000 bytes written gives ERROR and a message ending "1000/1024", but
                // the file is still attached and returned.
                if (nsiFile.length() != coClsFile.getSize()) {
                    coClsFile.setStatus(NsiCoFileStatus.ERROR);
                    coClsFile.setMsg(String.format(FILELENERR, name, version, coClsFile.getName(), nsiFile.length(),
                            coClsFile.getSize()));
                } else {
                    coClsFile.setStatus(NsiCoFileStatus.LOADED);
                }
                coClsFile.setFile(nsiFile);
            } catch (IOException fe) {
                log.error("getClsFile save error: {}", fe.getMessage());
                coClsFile.setStatus(NsiCoFileStatus.ERROR);
                coClsFile.setMsg(fe.getMessage());
                if (tmpFile != null && tmpFile.toFile().exists()) {
                    FileUtil.delete(tmpFile.toFile());
                }
            } catch (Throwable t) {
                log.error("getClsFile unknown error: {}", t.getMessage());
                if (tmpFile != null && tmpFile.toFile().exists()) {
                    FileUtil.delete(tmpFile.toFile());
                }
                throw new NsiCoException(String.format(ARJERR, name, version, t.getMessage()));
            }
            return coClsFile;
        } catch (HttpStatusCodeException ex) {
            String errText = getArjMessage(ex.getStatusCode());
            log.error("getClsFile request code: {}/{}", ex.getStatusCode(), errText);
            throw new NsiCoException(String.format(ARJERR, name, version, errText));
        } catch (RestClientException ex) {
            log.error("getClsFile request error: {}", ex.getMessage());
            throw new NsiCoException(ex.getMessage());
        }
    }

    private long getHeaderFilelen(HttpHeaders headers) {
        String cl = HttpUtil.getHeadersAttr(headers, HttpHeaders.CONTENT_LENGTH);
        if (cl == null) {
            return -1;
        }
        try {
            return Long.parseLong(cl);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * 400 and 404 get fixed explanations; any other status becomes "value: reason", for example
     * "500: Internal Server Error".
     */
    private String getArjMessage(HttpStatus statusCode) {
        return switch (statusCode) {
            case BAD_REQUEST -> "Некорректное имя или номер версии классификатора";
            case NOT_FOUND -> "Данная версия классификатора не существует или не загружена";
            default -> statusCode.value() + ": " + statusCode.getReasonPhrase();
        };
    }

    @Override
    public void updateClsDesc(final String name, final String version, final String title,
                              final boolean aval) {
        // This one monitor guards both listDesc and listBase.
        synchronized (listDesc) {
            Optional<CoClsDesc> clsDesc = listDesc.stream().filter(c -> c.getName().equals(name)).findFirst();
            if (clsDesc.isPresent()) {
                clsDesc.get().setVersion(version);
                clsDesc.get().setAvailable(aval);
            } else {
                CoClsBase newClsBase = new CoClsBase(name, (title == null || title.isBlank()) ? ("классификатор " + name) :
                        title);
                listBase.add(newClsBase);
                listDesc.add(new CoClsDesc(newClsBase, version, aval));
            }
        }
    }

    @Override
    public List<CoClsDesc> listClsDesc() {
        synchronized (listDesc) {
            // Builds a new list sorted by name while holding the lock, so callers can iterate it
            // without locking. The elements are the shared CoClsDesc objects, so later
            // updateClsDesc calls still change what callers hold.
            return listDesc.stream().sorted(Comparator.comparing(CoClsBase::getName))
                    .collect(Collectors.toList());
        }
    }

}
