/*
 * Sends notifications to the shell's STOMP notification endpoint as a GET request with the text in
 * the msg query parameter. The topic-based overloads wrap the topic, text and optional data in a
 * NoticeMessage and send its string form through the plain overload. A send succeeds only when the
 * endpoint returns a non-null Result whose code is 0.
 */
package ru.ixravik.delta.psd.shellapi.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.psd.shellapi.model.Result;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeMessage;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;

/**
 * Класс взаимодействия с REST-сервисом STOMP нотификации порталами
 */
public class NotificationServiceImpl implements NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /**
     * Field injection takes effect only when Spring creates the instance.
     */
    @Autowired
    private ConfigProperties props;

    @Autowired
    private SecurityService securityService;

    @Override
    public boolean sendMessage(String msg) {

        String url = props.getShellUrl() + "/stomp/notification/send";
        // The msg value goes in the query string; build().encode() percent-encodes it before the
        // request.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).queryParam("msg", msg);
        log.trace("request url: " + builder.toUriString());
        log.debug("request msg: " + msg);

        Result result = null;
        try {
            result = securityService.getRestTemplate()
                    .getForObject(builder.build().encode().toUri(), Result.class);
        } catch (HttpStatusCodeException e) {
            log.error("response error: " + e);
            return false;
        }
        // A non-zero code is logged as a warning; a null result gives false without a warning.
        if (result != null && result.getResultCode() != 0) {
            log.warn("sendMessage result = {}", result);
        }
        log.trace("response success: sendMessage = " + result);
        return result != null && result.getResultCode() == 0;
    }

    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text) {
        // Delegates with no extra data map.
        return sendMessage(noticeTopic, text, null);
    }

    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data) {
        String topic = noticeTopic.getTopic();
        log.debug("Notification to '{}'", topic);
        NoticeMessage message = new NoticeMessage(topic, text, data);
        try {
            // Any exception from building the message string or sending it is logged and reported
            // as false.
            return sendMessage(message.toString());
        } catch (Exception e) {
            log.error("Notice Send Message error: {}", e.getMessage());
            return false;
        }
    }
}
