/*
 * Deprecated notification sender that serializes a NoticeMessage to JSON and passes it to the
 * shell in the msg query parameter of a GET request. Both public overloads resolve the topic name
 * from NoticeTopic and funnel into the private sendMessage. That method reports success only when
 * the shell answers with a Result whose code is 0; any exception or empty reply gives false.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SecurityService;
import ru.ixravik.delta.foiv.shellapi.model.notification.NoticeMessage;

@Service
@Deprecated
public class NotificationServiceImpl implements NotificationService {
    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

    @Autowired
    private ConfigService configService;
    @Autowired
    private SecurityService securityService;

    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text) {
        return sendMessage(noticeTopic, text, null);
    }

    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data) {
        // noticeTopic is dereferenced first, so a null topic throws before anything is sent.
        String topic = noticeTopic.getTopic();
        log.debug("Notification to '{}'", topic);
        return sendMessage(new NoticeMessage(topic, text, data));
    }

    private boolean sendMessage(NoticeMessage message) {
        URI  uri = configService.makeShellUri("/stomp/notification/send");
        UriComponentsBuilder builder = UriComponentsBuilder.fromUri(uri)
                .queryParam("msg", message.toString());
        log.trace("SendMessage request url: {}", builder.toUriString());
        log.debug("SendMessage request msg: {}", message);

        Result result = null;
        try {
            // build().encode() percent-encodes the JSON's braces, quotes and non-ASCII characters
            // as UTF-8 before the request.
            result = new RestTemplate().getForObject(builder.build().encode().toUri(), Result.class);
        } catch (Exception e) {
            log.error("SendMessage response error: {}", e.getMessage());
            return false;
        }
        log.debug("SendMessage response result: {}", result);
        // A missing Result or any nonzero code returns false. For example, a reply with code 1
        // gives false even though the HTTP call itself succeeded.
        return result!=null && result.getResultCode()==0;
    }
}
