/*
 * Talks to the shell over HTTP to fetch signing keys with their certificates, the active input and
 * output catalogs and the current user, and to send notification mail through the shell's mailer.
 * Each fetch first checks a debug flag read from configuration and, when it is set, returns fixed
 * test data without making any request. Fetch failures are logged and turned into a fallback value
 * rather than thrown: an empty list, an error CatalogData or null. At startup init logs the mailer
 * state and parses the configured admin addresses into validMailAddress. The send methods later
 * merge those addresses with explicit recipients before posting a JSON body to the shell.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.delta.foiv.common.dto.CatalogData;
import ru.ixravik.delta.foiv.common.dto.LkDescData;
import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.dto.User;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.common.utility.MailUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.common.utility.StringUtil;
import ru.ixravik.delta.foiv.shellapi.util.ShellUtil;

@Service
public class ShellServiceImpl implements ShellService {

    private static final Logger log = LoggerFactory.getLogger(ShellServiceImpl.class);

    private final ConfigService configService;
    private final SecurityService securityService;
    private final DeltaTokenService deltaTokenService;

    /**
     * Shared client used by the key and catalog fetches; the user fetch uses the client from
     * securityService, and the mail calls create a new RestTemplate for each request.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    // !!!! for debug
    @Value("${foiv.sign.constlist:false}")
    private boolean signdef;
    /**
     * catalogdef and userdef default to false when their property is absent; when set,
     * getActiveCatalogs and getShellUser return fixed test data instead of calling the shell.
     */
    @Value("${foiv.catalog.constlist:false}")
    private boolean catalogdef;
    @Value("${foiv.shelluser.const:false}")
    private boolean userdef;
    @Value("${foiv.lk.constlist:false}")
    private boolean lkdef;

    /**
     * The #{null} default leaves the field null when the property is absent, and init treats that
     * the same as a blank value.
     */
    @Value("${foiv.admin.mail.address:#{null}}")
    private String mailAddress;


    ShellServiceImpl(ConfigService configService, SecurityService securityService, DeltaTokenService deltaTokenService) {
        this.configService = configService;
        this.securityService = securityService;
        this.deltaTokenService = deltaTokenService;
    }

    /**
     * Holds the addresses from mailAddress that passed validation in init; it stays null when none
     * did, which isValidMailAddress and the two-argument asyncSendMail both test for.
     */
    private String[] validMailAddress = null;       // уже проверенные

    @PostConstruct
    void init() {
        checkMailerState();
        if (mailAddress == null || mailAddress.isBlank()) {
            log.warn("mailAddress not set");
        } else {
            log.trace("mailAddress init: {}", mailAddress);
            // A set, so an address listed twice is kept only once.
            Set<String> mails = new HashSet<>();
            for(String mail : StringUtil.getSetFromString(mailAddress, ",", true)) {
                if (MailUtil.isValidMail(mail)) {
                    mails.add(mail);
                } else {
                    log.warn("mailAddress not valid, skip: {}", mail);
                }
            }
            if (mails.isEmpty()) {
                log.warn("mailAddress no valid mail address");
            } else {
                validMailAddress = mails.stream().distinct().toArray(String[]::new);
                log.trace("mailAddress valid: {}", Arrays.toString(validMailAddress));
            }
        }
    }

    /**
     * Получение наименований ключей подписи и привязанных к ним сертификатов от оболочки
     */
    @Override
    public List<SignKeyData> getSignKeyDesc() {

        // Also serves as the fallback for a non-OK status, a null body or any thrown error, so
        // callers get an empty list and never null.
        List<SignKeyData> keys = new ArrayList<>();
        if(signdef) {
            keys.add(new SignKeyData("keyT", new String[] {"certT1", "certT2"}));
            keys.add(new SignKeyData("keyF", new String[] {"certF1", "certF2", "certF3"}));
            log.trace("getSignKeys test: " + keys);
            return keys;
        }

        URI uri = configService.makeShellUri("/profile/signatura-system-keys-and-certs");
        try {
            ResponseEntity<SignKeyData[]> response = this.restTemplate.getForEntity(uri, SignKeyData[].class);
            if(response.getStatusCode() == HttpStatus.OK) {
                // Arrays.asList wraps the body array in a fixed-size list, so callers can read it
                // but cannot add or remove entries, unlike the ArrayList fallback.
                List<SignKeyData> ret = response.getBody() != null ? Arrays.asList(response.getBody()) : keys;
                log.trace("getSignKeys: " + ret);
                return ret;
            } else {
                log.error("getSignKeys error, code: {}", response.getStatusCodeValue());
            }
        } catch (Throwable t) {
            // Because Throwable is caught, connection failures and body-mapping errors alike end
            // in the empty list.
            log.error("getSignKeys error, rest: {}", t.getMessage());
        }
        return keys;
    }

    /**
     * Получение списка имен ключей подписи
     */
    @Override
    public Set<String> getSignKeys() {
        // Each call makes a fresh request through getSignKeyDesc; key names that repeat collapse
        // into one entry.
        return getSignKeyDesc().stream().map(SignKeyData::getName).collect(Collectors.toSet());
    }


    /**
     * Получение для ключа подписи ассоциированных сертификатов
     */
    @Override
    public Set<String> getSignCerts(String key) {
        // A null key matches nothing, so an empty set is returned without any request.
        if(key == null) {
            return new HashSet<>();
        }

        for(SignKeyData signKeyData : getSignKeyDesc()) {
            if(key.equals(signKeyData.getName())) {
                // The first key with a matching name wins; Set.of gives an immutable set and
                // throws if the cert array holds a duplicate or a null.
                return Set.of(signKeyData.getCerts());
            }
        }

        // Ничего не нашли
        return new HashSet<>();
    }

    /**
     * Текущие параметры, как есть в Дельте
     */
    @Override
    public CatalogData getActiveCatalogs() {

        String catalogTestTmpl = "{\"system\": true, \"systemCatalogSettings\": {\"receipt\": \"%s\", \"sent\": \"%s\"}}";
        if(catalogdef) {
            // The test JSON mirrors a system-catalog response and uses OS-specific paths; it goes
            // through the same ShellUtil conversion as a real response.
            Result result = new Result(String.format(catalogTestTmpl,
                    configService.isOsWindows() ? "c:\\dir\\input" : "/dir/input",
                    configService.isOsWindows() ? "c:\\dir\\output" : "/dir/output"
            )); // Заполнил - есть и вх, и вых
            log.trace("getActiveCatalogs result test: {}", result);
            return ShellUtil.resultToCatalogData(result);
        }

        // The path includes the plugin id, so each plugin reads its own catalog settings.
        URI uri = configService.makeShellUri("/params/" + configService.getPluginId() + "/active-catalogs");

        CatalogData catalogData;
        try {
            ResponseEntity<Result> response = this.restTemplate.getForEntity(uri, Result.class);
            if(response.getStatusCode() == HttpStatus.OK) {
                log.trace("getActiveCatalogs result: {}", response.getBody());
                return ShellUtil.resultToCatalogData(response.getBody());
            } else {
                log.error("getActiveCatalogs error, code: {}", response.getStatusCodeValue());
                // The two error texts tell a non-OK status (1) apart from a thrown error (2) in
                // the returned CatalogData.
                catalogData = ShellUtil.getErrorCatalogData("<ошибка получения 1>");
            }
        } catch (Throwable t) {
            log.error("getActiveCatalogs error, rest: {}", t.getMessage());
            catalogData = ShellUtil.getErrorCatalogData("<ошибка получения 2>");
        }
        return catalogData;
    }

    /**
     * Получение списка для настройка ЛК
     */
    @Override
    public List<LkDescData> getLkDesc() {
        // Returns a new empty list and makes no request.
        return new ArrayList<>();
    }


    /**
     * Получение данных о пользователе от оболочки
     */
    @Override
    public User getShellUser() {

        if(userdef) {
            User user = new User("Поль Тестерович", "123-45-67", "босс");
            log.trace("getUserInfo result test: {}", user);
            return user;
        }

        URI uri = configService.makeShellUri("/profile");

        log.debug("getUserInfo request url: " + uri.toASCIIString());
        Result result = null;
        try {
            // This request goes through the RestTemplate from securityService, not through the
            // shared field.
            result = securityService.getRestTemplate().getForObject(uri, Result.class);
            log.trace("getUserInfo response: " + result);
            // Conversion happens only when the shell reports result code 0 and sends data; a type
            // mismatch during convertValue raises IllegalArgumentException, which is caught below.
            if(result != null && result.getData() != null && result.getResultCode() == 0) {
                return MapperUtil.getJsonMapper(MapperUtil.Features.FAIL_ON_UNKNOWN_PROPERTIES_OFF).convertValue(result.getData(), User.class);
            }
        } catch (RestClientException e) {
            log.error("getUserInfo response error: " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            log.error("getUserInfo data error: " + e.getMessage());
            return null;
        }

        // Reached when the response is null, has no data or has a non-zero code; like every
        // failure path it returns null, so callers must handle null.
        log.error("getUserInfo result error: " + result);
        return null;
    }

    /**
     * Вспомогательный класс для вызова асинхронной отправки письма.
     * Поля важны, они сериализуются и должны соответствовать принимающей стороне
     */
    static class Mail {
        /**
         * Serialized with Jackson in asyncSendMailToAddress; the public getters expose
         * addressList, subj and text as the JSON property names.
         */
        String[] addressList;
        String subj;
        String text;

        public Mail(final String[] addressList, final String subj, final String text) {
            this.addressList = addressList;
            this.subj = subj;
            this.text = text;
        }

        public Mail() {
        }

        public String[] getAddressList() {
            return this.addressList;
        }

        public String getSubj() {
            return this.subj;
        }

        public String getText() {
            return this.text;
        }

        public void setAddressList(final String[] addressList) {
            this.addressList = addressList;
        }

        public void setSubj(final String subj) {
            this.subj = subj;
        }

        public void setText(final String text) {
            this.text = text;
        }
    }

    @Async
    @Override
    public void asyncSendMail(String topic, String message) {
        // Forwards to the varargs overload with the configured addresses. That call stays inside
        // this bean, so it bypasses the Spring proxy and runs on the same async thread. With no
        // valid configured address the method only logs.
        if(validMailAddress != null && validMailAddress.length > 0) {
            asyncSendMail(topic, message, validMailAddress);
        } else {
            log.trace("Async Send Mail: '{}'/'{}'/'{}", topic, "no address", message);
        }
    }

    /**
     * Помещение письма в очередь отправки, вместе с настроенными адресами
     * Асинхронный
     * @param address список адресов
     */
    @Async
    @Override
    public void asyncSendMail(String topic, String message, String ... address) {
        // conf is true, so the configured addresses are merged in; when the two-argument overload
        // also passes them as address, concatArrayDistinct keeps each one only once.
        asyncSendMailToAddress(topic, message, true, address);
    }

    /**
     * Есть ли проверенные настроенные адреса (foiv.admin.mail.address)
     */
    @Override
    public boolean isValidMailAddress() {
        return validMailAddress != null && validMailAddress.length > 0;
    }

    /**
     * Помещение письма в очередь отправки
     * Асинхронный
     * @param conf добавить настроенные адреса
     * @param address список адресов
     */
    @Async
    @Override
    public void asyncSendMailToAddress(String topic, String message, boolean conf, String[] address) {

        log.trace("Async Send Mail: '{}'/'{}'", topic, address);

        // Every send first asks the shell whether the mailer is active, so one mail costs two
        // requests; when the mailer is not active the mail is dropped with a warning.
        if(! isMailerActive()) {
            log.warn("Async Send Mail: Mailer not active or error");
            return;
        }

        String[] mails;
        // With conf the configured addresses are added to the explicit ones, and each address appears
        // only once. Example: configured {a,b} plus explicit {b,c} gives {a,b,c}. Null is returned
        // only when both lists are null or empty.
        if((mails = ShellUtil.concatArrayDistinct(conf ? validMailAddress : null, address)) != null) {
            log.trace("Async Send Mail to: {}", mails);
        } else {
            log.warn("Async Send Mail: no address");
            return;
        }

        Mail mail = new Mail(mails, topic, message);
        URI uri = configService.makeShellUri("/shell/notification/sendmail");
        try {

            // The Mail object is written to a JSON string by hand and posted with headers that
            // deltaTokenService builds for application/json.
            HttpHeaders headers = deltaTokenService.getHttpHeadersWithDeltaToken(MediaType.APPLICATION_JSON);
            HttpEntity<String> httpEntity = new HttpEntity<>(MapperUtil.getJsonMapper().writeValueAsString(mail), headers);

            Result result = new RestTemplate().postForObject(uri, httpEntity, Result.class);
            log.trace("Async Send Mail result: {}", result);
            // A non-zero result code is only logged; the method returns nothing either way.
            if (result.getResultCode() != 0) {
                log.error("Async Send Mail result error: {}/{}", result.getResultCode(), result.getMessage());
            }

        } catch (HttpServerErrorException e) {
            // Only server-side HTTP errors and serialization errors are handled here; any other
            // exception leaves the method.
            log.error("SendMail http error {}/{}", e.getStatusCode(), e.getResponseBodyAsString());
        } catch (JsonProcessingException e) {
            log.error("SendMail json error {}", e.getMessage());
        }
    }

    /**
     * Поищем информацию о том - работает или нет Mailer
     */
    @Override
    public boolean isMailerActive() {
        // Returns false for a non-zero result code, for missing data or for any thrown error.
        URI uri = configService.makeShellUri("/shell/notification/mailerstate");

        try {

            Result result = new RestTemplate().getForObject(uri, Result.class);
            log.trace("MailerActive result: {}", result);
            if (result.getResultCode() != 0) {
                log.error("MailerActive result error: {}/{}", result.getResultCode(), result.getMessage());
                return false;
            } else {
                // The data is cast to boolean, so a true answer requires the shell to send a JSON
                // boolean.
                return (result.getData() != null ? (boolean) result.getData() : false);
            }
        } catch (HttpServerErrorException e) {
            log.error("MailerActive http error {}/{}", e.getStatusCode(), e.getResponseBodyAsString());
        } catch (Throwable t) {
            log.error("MailerActive error: {}", t.getMessage());
        }
        return false;
    }

    /**
     * Проверка состояния Mailer, пишем в лог
     */
    @Override
    public void checkMailerState() {
        // Only logs the state; init calls it at startup, and since isMailerActive swallows errors,
        // a mailer that cannot be reached does not stop startup.
        boolean mailerOk = isMailerActive();
        if(mailerOk) {
            log.info("MailerState: ok");
        } else {
            log.warn("MailerState: not active or error");
        }
    }

}
