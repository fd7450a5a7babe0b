package ru.ixravik.delta.foiv.processing.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.processing.exception.CryptErrorException;
import ru.ixravik.delta.foiv.processing.exception.ProcessResultException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.exception.SignErrorException;
import ru.ixravik.delta.foiv.processing.exception.UnsignErrorException;
import ru.ixravik.delta.foiv.processing.model.CryptoOrder;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.processing.model.TpkgOutFileApiDto;

/**
 * Forwards files and queries to shell services and turns their failures into the processing
 * exceptions.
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

    /**
     * Признак использования Дельта-токена, по умолчанию включён.
     */
    private boolean deltaTokenUse = true;

    /**
     * Asks the shell which outgoing files belong to the given incoming package and receipt.
     */
    public List<TpkgOutFileApiDto> getReceiptStatus(Integer tpkgInId, String receiptFileName) throws Exception {
        log.info("getReceiptStatus: tpkgInId '{}' receiptFileName '{}'", tpkgInId, receiptFileName);

        URI uri = configService.makeShellUri(
                "/tpkgout-api/tpkgoutfile",
                Map.of("tpkgInId", tpkgInId.toString(),
                        "receiptFileName", receiptFileName));

        Result result;
        try {
            // When true, the Delta token is sent on a new RestTemplate. When false, the template
            // supplied by securityService is used.
            if (deltaTokenUse) {
                HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
                result = new RestTemplate().exchange(uri, HttpMethod.GET, request, Result.class).getBody();
            } else result = securityService.getRestTemplate().getForObject(uri, Result.class);
        } catch (HttpServerErrorException e) {
            // Only 5xx answers become ProcessResultException, and other failures propagate
            // unchanged.
            log.error(e.getResponseBodyAsString());
            throw new ProcessResultException("Ошибка при получении результата обработки ТА");
        }
        log.info("getReceiptStatus: result '{}'", result);
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        if (result.getData() != null && result.getResultCode() == 0) {
            // The data arrives as an untyped structure, so it is written back to JSON and read
            // again into typed DTOs. JavaTimeModule lets the java.time fields parse.
            String tpkgOutFileApiDtoListJson = new Gson().toJson(result.getData());
            log.trace("getReceiptStatus: tpkgOutFileApiDtoListJson '{}'", tpkgOutFileApiDtoListJson);
            TypeReference<List<TpkgOutFileApiDto>> typeReference = new TypeReference<>() {
            };
            List<TpkgOutFileApiDto> tpkgOutFileApiDtoList = mapper.readValue(tpkgOutFileApiDtoListJson, typeReference);
            log.trace("getReceiptStatus: tpkgOutFileApiDtoList '{}'", tpkgOutFileApiDtoList);
            return tpkgOutFileApiDtoList;
        } else {
            log.warn(String.format("Для квитанции %s не удалось найти АФ, указанный в квитанции", receiptFileName));
            // Returns null, not an empty list, for a non-zero result code or missing data. A zero
            // code with an empty array returns an empty list.
            return null;
        }
    }

    public byte[] execCryptoOrders(List<CryptoOrder> cryptoOrders, String archiveFilePath) throws Exception {
        log.trace("execCryptoOrders: cryptoOrders '{}' archiveFilePath '{}'", cryptoOrders, archiveFilePath);
        URI uri = configService.makeShellUri("/crypto/signatura/orders");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // The whole order list goes as one multipart part, next to the archive file part.
        map.add("cryptoOrdersInnerFiles", cryptoOrders);
        // FileSystemResource reads the file only when the request body is written, so a missing
        // file fails inside the try below.
        map.add("archive", new FileSystemResource(archiveFilePath));
        log.debug("execCryptoOrders: uri '{}' map '{}'", uri, map);
        ResponseEntity<String> responseEntityStr;
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            // A 503 is kept apart as ServiceUnavailableException, and every other 5xx becomes
            // CryptErrorException.
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else
                throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + e.getResponseBodyAsString());
        } catch (Exception e) {
            // This catch must stay after the HttpServerErrorException one. It wraps 4xx answers,
            // connection failures and an unreadable archive file alike.
            log.error(e.getMessage());
            throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + e.getMessage());
        }
        // With RestTemplate's default error handler, 4xx and 5xx are thrown, so only other non-200
        // answers such as 204 reach this check.
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            // A "result" header other than "0" carries the error text as Base64 of UTF-8 bytes. A
            // header that is not valid Base64 makes the decoder throw IllegalArgumentException
            // instead of CryptErrorException.
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new CryptErrorException("Ошибка при криптообработке содержимого АФ. " + decodedString);
        } else {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so this gives back the
            // raw body bytes as long as the String was decoded with the same charset. That is the
            // string converter's default when the response names no charset.
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Sends the file and key name to the shell and returns the response body as raw bytes.
     * Failures become SignErrorException, or ServiceUnavailableException on 503.
     */
    public byte[] signFile(String filePath, String keyName) throws Exception {
        URI uri = configService.makeShellUri("/crypto/signatura/signed");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("keyName", keyName);
        map.add("file", new FileSystemResource(filePath));
        log.debug("signFile: uri '{}' map '{}'", uri, map);
        ResponseEntity<String> responseEntityStr;
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else
                throw new SignErrorException("Ошибка при попытке подписания ЭС. " + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SignErrorException("Ошибка при попытке подписания ЭС. " + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new SignErrorException("Ошибка при попытке подписания ЭС. " + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new SignErrorException("Ошибка при попытке подписания ЭС. " + decodedString);
        } else {
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Sends the file and key name to the shell and returns the response body as raw bytes.
     * Failures become UnsignErrorException, or ServiceUnavailableException on 503.
     */
    public byte[] unsignFile(String filePath, String keyName) throws Exception {
        URI uri = configService.makeShellUri("/crypto/signatura/unsigned");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("keyName", keyName);
        map.add("file", new FileSystemResource(filePath));
        log.info("unsignFile: map '{}'", map)   ;
        ResponseEntity<String> responseEntityStr;
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else
                throw new UnsignErrorException("Ошибка при попытке снятия КА. " + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new UnsignErrorException("Ошибка при попытке снятия КА. " + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new UnsignErrorException("Ошибка при попытке снятия КА. " + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new UnsignErrorException("Ошибка при попытке снятия КА. " + decodedString);

        } else {
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public byte[] encryptFile(String filePath, String keyName, String recipientsCertificates, boolean gzip) throws Exception {
        return cryptFile(filePath, keyName, recipientsCertificates, gzip, true);
    }

    public byte[] decryptFile(String filePath, String keyName, String recipientsCertificates, boolean gzip) throws Exception {
        return cryptFile(filePath, keyName, recipientsCertificates, gzip, false);
    }


    public byte[] cryptFile(String filePath, String keyName, String recipientsCertificates, boolean gzip, boolean encrypt) throws Exception {
        // The encrypt flag chooses both the endpoint and the operation word in the error message.
        URI uri = encrypt ? configService.makeShellUri("/crypto/signatura/encrypted") : configService.makeShellUri("/crypto/signatura/decrypted");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("keyName", keyName);
        map.add("recipientsCertificates", recipientsCertificates);
        // gzip travels as a form field beside the key name and the recipient certificates.
        map.add("gzip", gzip);
        map.add("file", new FileSystemResource(filePath));
        log.info("cryptFile: encrypt '{}' map '{}'", encrypt, map);
        ResponseEntity<String> responseEntityStr;
        // This prefix heads every error the method throws except ServiceUnavailableException.
        String message = String.format("Ошибка при попытке %s ЭС. ", encrypt ? "шифрования" : "расшифрования");
        try {
            if (deltaTokenUse) {
                HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken();
                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
                responseEntityStr = new RestTemplate().exchange(uri, HttpMethod.POST, request, String.class);
            } else responseEntityStr = securityService.getRestTemplate().postForEntity(uri, map, String.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Код ошибки: %s. %s", e.getStatusCode(), e.getResponseBodyAsString()));
            if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new ServiceUnavailableException(e.getResponseBodyAsString());
            } else throw new CryptErrorException(message + e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new CryptErrorException(message + e.getMessage());
        }
        if (responseEntityStr.getStatusCode() != HttpStatus.OK) {
            throw new CryptErrorException(message + responseEntityStr.getBody());
        }
        if (responseEntityStr.getHeaders().get("result") != null && !responseEntityStr.getHeaders().getFirst("result").equals("0")) {
            String headerResult = responseEntityStr.getHeaders().getFirst("result");
            String decodedString = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            throw new CryptErrorException(message + decodedString);

        } else {
            return responseEntityStr.getBody().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public String getInitialToken() {
        URI uri = configService.makeShellUri("/plugin-manager/initial-token", Map.of("pluginName", "delta-foiv"));
        Result result;
        try {
            // The initial token is always fetched through securityService, whatever deltaTokenUse
            // says.
            result = securityService.getRestTemplate().getForObject(uri, Result.class);
        } catch (HttpServerErrorException e) {
            log.error(String.format("Ошибка при получении начального Дельта-токена. %s", e.getResponseBodyAsString()));
            // Null here and below signals failure. Only 5xx is caught, and other errors propagate.
            return null;
        }
        // сам токен в журнал не пишется
        log.info("getInitialToken: resultCode '{}'", result.getResultCode());

        if (result.getData() != null && result.getResultCode() == 0) {
            // Data that is not a String fails here with ClassCastException.
            return (String) result.getData();
        } else {
            log.error(String.format("Ошибка при получении начального Дельта-токена. %s", result.getMessage()));
            return null;
        }
    }

    /**
     * @return true, если файл является томом многотомного ARJ-архива (расширение вида .Axx)
     * либо файлом .arj, для которого в том же каталоге списка есть тома с тем же именем.
     */
    private boolean belongsToMultiVolumeArchive(DataFileInfo dataFileInfo, List<DataFileInfo> fileList) {
        String currentExt = FilenameUtils.getExtension(dataFileInfo.getFileName());

        // A volume such as "x.a00" or "x.A17" counts on its own, without looking at the list.
        if (isArjVolumeExtension(currentExt)) return true;

        if (currentExt.equalsIgnoreCase("arj")) {
            String baseName = FilenameUtils.removeExtension(dataFileInfo.getFileName());

            // The identity check keeps the file from matching itself. Volumes must share filePath,
            // and base names are compared case-sensitively. For example, "DATA.arj" is true when
            // "DATA.A01" has the same filePath, and false when only "data.a01" does.
            return fileList.stream().anyMatch(f ->
                    f != dataFileInfo
                            && Objects.equals(f.getFilePath(), dataFileInfo.getFilePath())
                            && FilenameUtils.removeExtension(f.getFileName()).equals(baseName)
                            && isArjVolumeExtension(FilenameUtils.getExtension(f.getFileName()))
            );
        }
        return false;
    }

    private boolean isArjVolumeExtension(String ext) {
        // matches needs the whole string, so "a01" and "A99" pass, while "a1", "a001" and "arj" do
        // not.
        return ext != null && ext.matches("(?i)a\\d{2}");
    }
}
