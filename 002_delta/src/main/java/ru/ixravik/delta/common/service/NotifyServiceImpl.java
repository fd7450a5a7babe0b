package ru.ixravik.delta.common.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.dto.NoticeMessage;
import ru.ixravik.delta.common.dto.NoticeTopic;

@Service
public class NotifyServiceImpl implements NotifyService {
    private static final Logger log = LoggerFactory.getLogger(NotifyServiceImpl.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private LocalWebSocketService localWebSocketService;

    /**
     * Отправка сообщения в веб-сокет без дополнительной информации
     *
     * @param noticeTopic - тип сообщения
     * @param text   - текст сообщения
     */
    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text) {
        // Without additional data, addData is passed on as null.
        return sendMessage(noticeTopic, text, null);
    }

    /**
     * Отправка сообщения в сокет
     *
     * @param noticeTopic - тип сообщения
     * @param text      - текст сообщения
     * @param addData    - дополнительные данные
     */
    @Override
    public boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> addData) {
        // noticeTopic must not be null. Its topic string becomes the topic of the message.
        String topic = noticeTopic.getTopic();
        log.debug("Notification to '{}'", topic);
        return sendMessage(new NoticeMessage(topic, text, addData));
    }

    private boolean sendMessage(NoticeMessage message) {
        // The message goes out as its toString() form. False means both the first send and the
        // single reconnect attempt failed.
        boolean ok = localWebSocketService.sendMessage(message.toString());
        log.debug("SendMessage request msg ({}): {}", ok, message.toString());
        return ok;
    }
}
