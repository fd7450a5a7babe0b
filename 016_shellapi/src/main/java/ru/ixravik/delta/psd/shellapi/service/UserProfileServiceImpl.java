/*
 * Fetches four kinds of profile settings from a remote shell service over HTTP GET and turns each
 * reply into a model object. Every method follows the same path. It joins the configured shell URL
 * with a fixed path, and the email and catalog paths also carry the plugin id. It then issues the
 * request through the RestTemplate supplied by the security service and rejects a missing or
 * failed envelope. Finally it converts the envelope's data with one shared Jackson mapper. The
 * methods share only read-only collaborators, so they can be called in any order.
 */
package ru.ixravik.delta.psd.shellapi.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@Service
public class UserProfileServiceImpl implements UserProfileService {

    private static final Logger log = LoggerFactory.getLogger(UserProfileServiceImpl.class);

    /**
     * SLF4J message templates; each "{}" is filled by the first argument after the template.
     */
    private static final String REQUEST_URL = "request url: {}";
    private static final String RESPONSE_ERROR = "response error: {}";
    private static final String RESPONSE_SUCCESS = "response success: {}";

    /**
     * Holds no per-call state and is used only for convertValue. If the data does not fit the
     * target type, convertValue throws an unchecked IllegalArgumentException rather than the
     * method's checked exception.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final ConfigProperties props;
    private final SecurityService securityService;

    public UserProfileServiceImpl(ConfigProperties props, SecurityService securityService) {
        this.props = props;
        this.securityService = securityService;
    }

    @Override
    public User getUserParams() throws GetUserParamsException {
        // For example, a shell URL of "<base>" gives "<base>/profile". A trailing slash in the
        // configured value would produce a double slash.
        String url = props.getShellUrl() + "/profile";
        // fromHttpUrl throws IllegalArgumentException if the joined string is not a valid http or
        // https URL.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug(REQUEST_URL, url);

        Result result = null;
        try {
            // Only RestClientException is caught, so HTTP errors and I/O failures from the
            // template both end up as the lookup's checked exception.
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            // The message fills the "{}", and the trailing exception is logged as the stack trace.
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetUserParamsException(e);
        }
        log.trace(RESPONSE_SUCCESS, result);

        // All three checks must pass. For example, an envelope with data present but result code 1
        // is still rejected, and its toString goes into the exception message.
        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new GetUserParamsException("Empty response. " + result);
        }

        // Maps the untyped data (typically maps and lists) onto User fields by property name.
        return mapper.convertValue(result.getData(), User.class);
    }

    @Override
    public Mailbox getEmailParams() throws GetEmailParamsException {
        // With plugin id "p", the path becomes "/params/p/email".
        String url = props.getShellUrl() + "/params/" + props.getPluginId() + "/email";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug(REQUEST_URL, url);

        Result result = null;
        try {
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetEmailParamsException(e);
        }
        log.trace(RESPONSE_SUCCESS, result);

        // Same envelope rule as the profile lookup: null, missing data or a non-zero code fails.
        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new GetEmailParamsException("Empty response. " + result);
        }

        return mapper.convertValue(result.getData(), Mailbox.class);
    }

    @Override
    public Cabinet getCabinetParams() throws GetCabinetParamsException {
        // Unlike the email and catalog paths, this path is not scoped by plugin id.
        String url = props.getShellUrl() + "/params/cabinet";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug(REQUEST_URL, url);

        Result result = null;
        try {
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetCabinetParamsException(e);
        }
        log.trace(RESPONSE_SUCCESS, result);

        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new GetCabinetParamsException("Empty response. " + result);
        }

        return mapper.convertValue(result.getData(), Cabinet.class);
    }

    @Override
    public Catalog getCatalogParams() throws GetCatalogParamsException {
        // Built like the email URL, but ending in "/catalog".
        String url = props.getShellUrl() + "/params/" + props.getPluginId() + "/catalog";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        log.debug(REQUEST_URL, url);

        Result result = null;
        try {
            result = securityService.getRestTemplate().getForObject(builder.toUriString(), Result.class);
        } catch (RestClientException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetCatalogParamsException(e);
        }
        log.trace(RESPONSE_SUCCESS, result);

        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new GetCatalogParamsException("Empty response. " + result);
        }

        // Conversion failures here surface as IllegalArgumentException, not
        // GetCatalogParamsException.
        return mapper.convertValue(result.getData(), Catalog.class);
    }
}
