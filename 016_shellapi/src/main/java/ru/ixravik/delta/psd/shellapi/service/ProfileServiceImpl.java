/*
 * Fetches user, mailbox, cabinet and folder parameters from a remote shell service over REST and
 * maps them into model objects. Each of the four methods builds a URL from the configured shell
 * base URL, issues a GET through the RestTemplate supplied by SecurityService, and reads the body
 * as a Result envelope. A transport failure is wrapped in that method's own exception. A null
 * envelope, null data or a nonzero result code raises the same exception type. Otherwise the data
 * is converted into the model with one shared ObjectMapper.
 */
package ru.ixravik.delta.psd.shellapi.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetCabinetParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetCatalogParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetEmailParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetUserParamsException;
import ru.ixravik.delta.psd.shellapi.model.Result;
import ru.ixravik.delta.psd.shellapi.model.profile.Cabinet;
import ru.ixravik.delta.psd.shellapi.model.profile.Catalog;
import ru.ixravik.delta.psd.shellapi.model.profile.Mailbox;
import ru.ixravik.delta.psd.shellapi.model.profile.User;

@Service("shellProfileServiceImpl")
public class ProfileServiceImpl implements ProfileService {
    private static final Logger log = LoggerFactory.getLogger(ProfileServiceImpl.class);

    /**
     * Supplies the shell base URL that starts every request path, and the plugin id used by the
     * mailbox and catalog paths.
     */
    @Autowired private ConfigProperties props;
    @Autowired private Environment env;
    /**
     * Provides the RestTemplate for every call, so the settings that template carries apply to all
     * four requests.
     */
    @Autowired private SecurityService securityService;

    /**
     * Built once with default settings and reused by all methods; convertValue turns the untyped
     * data payload into the target model class.
     */
    private ObjectMapper mapper = new ObjectMapper();


    @Override
    public User getUserParams() throws GetUserParamsException {
        String url = props.getShellUrl() + "/profile";

        // fromHttpUrl throws an unchecked IllegalArgumentException for a URL that is not http or
        // https; it is not caught here and escapes instead of the checked exception.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug("request url: " + url);

        Result result = null;
        try {
            // HTTP error statuses and I/O failures both surface as RestClientException subtypes,
            // so this one catch covers them.
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error("response error: " + e);
            throw new GetUserParamsException(e);
        }
        log.trace("response success: " + result);

        // All three checks must pass. For example, resultCode 1 with data present still throws,
        // and the message says "Empty response" even then.
        if (result != null && result.getData() != null && result.getResultCode()==0) {
            return mapper.convertValue(result.getData(), User.class);
        } else {
            throw new GetUserParamsException("Empty response. " + result);
        }
    }

    @Override
    public Mailbox getEmailParams() throws GetEmailParamsException {
        // Plugin-scoped path: with plugin id "p1" this is ".../params/p1/email".
        String url = props.getShellUrl() + "/params/" + props.getPluginId() + "/email";

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug("request url: " + url);

        Result result = null;
        try {
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error("response error: " + e);
            throw new GetEmailParamsException(e);
        }
        log.trace("response success: " + result);

        if (result != null && result.getData() != null && result.getResultCode()==0) {
            return mapper.convertValue(result.getData(), Mailbox.class);
        } else {
            throw new GetEmailParamsException("Empty response. " + result);
        }
    }

    @Override
    public Cabinet getCabinetParams() throws GetCabinetParamsException {
        // Unlike the mailbox and catalog paths, this one does not include the plugin id.
        String url = props.getShellUrl() + "/params/cabinet";

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug("request url: " + url);

        Result result = null;
        try {
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error("response error: " + e);
            throw new GetCabinetParamsException(e);
        }
        log.trace("response success: " + result);

        // Same envelope rule as the other methods: the data must be non-null and resultCode must
        // be 0.
        if (result != null && result.getData() != null && result.getResultCode()==0) {
            return mapper.convertValue(result.getData(), Cabinet.class);
        } else {
            throw new GetCabinetParamsException("Empty response. " + result);
        }
    }

    @Override
    public Catalog getCatalogParams() throws GetCatalogParamsException {
        // Mirrors the mailbox path with a "/catalog" suffix, e.g. ".../params/p1/catalog".
        String url = props.getShellUrl() + "/params/" + props.getPluginId() + "/catalog";

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug("request url: " + url);

        Result result = null;
        try {
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error("response error: " + e);
            throw new GetCatalogParamsException(e);
        }
        log.trace("response success: " + result);

        if (result != null && result.getData() != null && result.getResultCode()==0) {
            return mapper.convertValue(result.getData(), Catalog.class);
        } else {
            throw new GetCatalogParamsException("Empty response. " + result);
        }
    }
}
