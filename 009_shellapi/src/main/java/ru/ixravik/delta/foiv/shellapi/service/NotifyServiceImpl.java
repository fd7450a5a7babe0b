/*
 * Sends topic notifications by serializing a NoticeMessage to JSON and handing the text to
 * WebSocketService, returning that service's success flag. The public overloads resolve the topic
 * name and converge on the private sendMessage. The @Async variants run the same path on Spring's
 * executor and record the outcome only in trace logs.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.WebSocketService;
import ru.ixravik.delta.foiv.shellapi.model.notification.NoticeMessage;

@Service
public class NotifyServiceImpl implements NotifyService {
    private static final Logger log = LoggerFactory.getLogger(NotifyServiceImpl.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private WebSocketService socketService;

    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text) {
        return sendMessage(noticeTopic, text, null);
    }

    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data) {
        String topic = noticeTopic.getTopic();
        log.debug("Notification to '{}'", topic);
        return sendMessage(new NoticeMessage(topic, text, data));
    }

    @Async
    @Override
    public void asyncSendMessage(NoticeTopic noticeTopic, String text) {
        // This self-call bypasses the Spring proxy, so the three-argument method runs inline on
        // the thread already chosen for this call.
        asyncSendMessage(noticeTopic, text, null);
    }

    @Async
    @Override
    public void asyncSendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data) {
        // Logs the literal marker +data rather than the map's contents, so payload values stay out
        // of the trace log.
        log.trace("Async Send Message: '{}'/'{}'/{}", noticeTopic, text, data==null || data.isEmpty()?"no data":"+data");
        boolean res = sendMessage(noticeTopic, text, data);
        log.trace("Async Send Message result: {}", res);
    }

    private boolean sendMessage(NoticeMessage message) {
        // The text is NoticeMessage's JSON form. If serialization fails it is null, and that null
        // is what WebSocketService receives.
        boolean ok = this.socketService.sendMessage(message.toString());
        log.debug("SendMessage request msg ({}): {}", ok, message.toString());
        return ok;
    }
}
