package ru.ixravik.delta.foiv.processing.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.processing.exception.AddInnerFileException;
import ru.ixravik.delta.foiv.processing.exception.CreateTpkgException;
import ru.ixravik.delta.foiv.processing.exception.SendErrorException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.model.TpkgOutApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutFileApiDto;

/**
 * Client for the shell's tpkgout-api endpoints. Each method serializes its DTO to JSON, posts it
 * with a zip file as multipart form data, maps 5xx responses to exceptions, and checks the Result
 * before returning its data.
 */
@Service
public class StreamProcessService {
    private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private SecurityService securityService;

    @Autowired
    DeltaTokenService deltaTokenService;

    // true: запросы идут через обычный RestTemplate с заголовками дельта-токена
    private boolean deltaTokenUse = true;

    /**
     * Передача пакета ТА в Оболочку
     *
     * @param requestFilePath файл запроса с данными ТА и ИА
     * @param tpkgOutApiDto   реквизиты ТА
     * @param innerFilePath   zip файл с данными ИА
     * @return ид пакета, возвращённый Оболочкой
     */
    public String passEnvelopeToShell(String requestFilePath, TpkgOutApiDto tpkgOutApiDto, String innerFilePath) throws Exception {
        log.trace("passEnvelopeToShell: tpkgOutApiDto '{}' filePath '{}' innerFilePath '{}'", tpkgOutApiDto, requestFilePath, innerFilePath);

        URI uri = configService.makeShellUri("/tpkgout-api/add-send");
        log.trace("passEnvelopeToShell: uri '{}'", uri);

        StringWriter stringWriter = new StringWriter();
        // findAndAddModules registers every Jackson module found on the classpath. Without it,
        // types that need a module, such as java.time values, fail or serialize differently.
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutApiDto);
        String json = stringWriter.toString();
        log.info("passEnvelopeToShell: json '{}'", json);

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        // The part names are the request contract with the endpoint. Renaming one changes what the
        // server receives under that name.
        multipartBodyBuilder.part("tpkgOutApiDto", json, MediaType.APPLICATION_JSON);
        // FileSystemResource only holds the path. The file is read while the request is written,
        // so a missing or unreadable file fails during the POST, not here.
        multipartBodyBuilder.part("file", new FileSystemResource(requestFilePath), MediaType.APPLICATION_OCTET_STREAM);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        // The headers are built for both branches below. The multipart boundary is appended to
        // this content type when the body is written.
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);
        Result result;
        try {
            // With this flag set, a new plain RestTemplate is created for each call and
            // authentication relies on the delta-token headers. Otherwise the RestTemplate from
            // SecurityService is used, still with the same headers.
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }
        } catch (HttpServerErrorException e) {
            // Only 5xx responses are caught here. 4xx responses from the default RestTemplate
            // error handler propagate as HttpClientErrorException, and I/O errors propagate as
            // ResourceAccessException, unchanged.
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            // 503 becomes ServiceUnavailableException so that an unavailable shell can be told
            // apart from other 5xx failures, which become SendErrorException. The same split is
            // used in every method of this class.
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("passEnvelopeToShell: result '{}'", result);
        // A transport-level success is not enough. The call counts as failed unless data is
        // present and resultCode is exactly 0, and the server message is carried into the
        // exception.
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", result.getMessage()));
        }

        // data is returned through toString, whatever JSON type the server placed there.
        return result.getData().toString();
    }

    /**
     * Создание и отправка пакета ТА через Оболочку
     *
     * @param tpkgOutApiDto             реквизиты ТА
     * @param innerFilePath             zip файл с данными ИА
     * @param lkEpvvConnectionParamsName Наименование параметров подключения к ЛК ЕПВВ
     * @return ид пакета, возвращённый Оболочкой
     */
    public String passEnvelopeToShell2(TpkgOutApiDto tpkgOutApiDto, String innerFilePath, String lkEpvvConnectionParamsName) throws Exception {
        log.trace("passEnvelopeToShell2: tpkgOutApiDto '{}' innerFilePath '{}' lkEpvvConnectionParamsName '{}'", tpkgOutApiDto, innerFilePath, lkEpvvConnectionParamsName);

        URI uri = configService.makeShellUri("/tpkgout-api/create-send");

        StringWriter stringWriter = new StringWriter();
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutApiDto);
        String json = stringWriter.toString();
        log.info("passEnvelopeToShell2: json '{}'", json);

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        multipartBodyBuilder.part("tpkgOutApiDto", json, MediaType.APPLICATION_JSON);
        // Unlike passEnvelopeToShell, no request file part is sent. The connection-parameters name
        // travels as a plain-text part instead.
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);
        multipartBodyBuilder.part("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName, MediaType.TEXT_PLAIN);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);
        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }

        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("passEnvelopeToShell2: result '{}'", result);
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new SendErrorException(String.format("Ошибка при передаче и отправке ТА. %s", result.getMessage()));
        }

        return result.getData().toString();
    }

    /**
     * Создание документа пакета ТА
     *
     * @param tpkgOutApiDto             реквизиты ТА
     * @param innerFilePath             zip файл с данными ИА
     * @param lkEpvvConnectionParamsName Наименование параметров подключения к ЛК ЕПВВ
     * @return ид документа пакета ТА
     */
    public Integer createTpkgOut(TpkgOutApiDto tpkgOutApiDto, String innerFilePath, String lkEpvvConnectionParamsName) throws Exception {
        log.trace("createTpkgOut: tpkgOutApiDto '{}' innerFilePath '{}' lkEpvvConnectionParamsName '{}'", tpkgOutApiDto, innerFilePath, lkEpvvConnectionParamsName);

        URI uri = configService.makeShellUri("/tpkgout-api/create");

        StringWriter stringWriter = new StringWriter();
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        mapper.writeValue(stringWriter, tpkgOutApiDto);
        String json = stringWriter.toString();

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        multipartBodyBuilder.part("tpkgOutApiDto", json, MediaType.APPLICATION_JSON);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);
        multipartBodyBuilder.part("lkEpvvConnectionParamsName", lkEpvvConnectionParamsName, MediaType.TEXT_PLAIN);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);
        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }

        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new CreateTpkgException(String.format("Ошибка при создании файла ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("createTpkgOut: result '{}'", result);
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new CreateTpkgException(String.format("Ошибка при передаче и отправке ТА. %s", result.getMessage()));
        }

        // The returned data is parsed as a decimal integer. A non-numeric value throws
        // NumberFormatException rather than CreateTpkgException.
        return Integer.valueOf(result.getData().toString());
    }

    /**
     * Добавление файл(а) ИА в ТА
     *
     * @param tpkgOutId           ид документа ТА
     * @param tpkgOutFileApiDtoList реквизиты файла(ов) ТА
     * @param innerFilePath       zip файл с данными ИА
     */
    public String addInnerFile(Integer tpkgOutId, List<TpkgOutFileApiDto> tpkgOutFileApiDtoList, String innerFilePath) throws Exception {
        log.trace("addInnerFile: tpkgOutId '{}' tpkgOutFileApiDtoList '{}' innerFilePath '{}'", tpkgOutId, tpkgOutFileApiDtoList, innerFilePath);

        URI uri = configService.makeShellUri("/tpkgout-api/inner-file");

        // список реквизитов файлов передаётся частью запроса в виде JSON
        StringWriter stringWriter = new StringWriter();
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        // The whole list is serialized as one JSON array in a single part, so an empty list is
        // sent as "[]".
        mapper.writeValue(stringWriter, tpkgOutFileApiDtoList);
        String json = stringWriter.toString();
        log.info("addInnerFile: json '{}'", json);

        MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
        // The id is sent as its own form part, next to the JSON, not inside it.
        multipartBodyBuilder.part("tpkgOutId", tpkgOutId);
        multipartBodyBuilder.part("tpkgOutFileApiDto", json, MediaType.APPLICATION_JSON);
        multipartBodyBuilder.part("innerFiles", new FileSystemResource(innerFilePath), MediaType.APPLICATION_OCTET_STREAM);

        MultiValueMap<String, HttpEntity<?>> multipartBody = multipartBodyBuilder.build();
        HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, HttpEntity<?>>> entity = new HttpEntity<>(multipartBody, headers);

        Result result;
        try {
            if (deltaTokenUse) {
                result = new RestTemplate().postForObject(uri, entity, Result.class);
            } else {
                result = securityService.getRestTemplate().postForObject(uri, entity, Result.class);
            }
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else {
                throw new AddInnerFileException(String.format("Ошибка при добавлении АФ в ТА. %s", e.getResponseBodyAsString()));
            }
        }

        log.info("addInnerFile: result '{}'", result);
        if (result.getData() == null || result.getResultCode() != 0) {
            log.error(result.getMessage());
            throw new AddInnerFileException(String.format("Ошибка при добавлении АФ в ТА. %s", result.getMessage()));
        }

        return result.getData().toString();
    }
}
