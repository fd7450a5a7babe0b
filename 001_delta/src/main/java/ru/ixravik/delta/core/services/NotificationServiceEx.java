/*
 * Publishes events through the shell notification service. Two messageBox variants announce a
 * pending dialog on the CORE_MESSAGEBOX topic with a JSON body, and updateFrmStatus reports a
 * saved form on REP_UPDATE. Each method logs its arguments before sending.
 */
package ru.ixravik.delta.core.services;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationServiceImpl;

@Service
class NotificationServiceEx {
    private static final Logger log = LoggerFactory.getLogger(NotificationServiceEx.class);
    @Autowired
    private NotificationServiceImpl notificationService;

    /**
     * The id is the process id under which MessageBox stored the dialog. The client uses it to
     * fetch and answer that dialog.
     */
    void messageBox(final String clientId, final String username, final String code, final String date, final String bik, final String id) {
        log.info("Отправка сообщения: clientId={}, username={}; code={}; date={}; bik={}; id={}", clientId, username, code, date, bik, id);
        notificationService.sendMessage(NoticeTopic.CORE_MESSAGEBOX,
                new JsonStringBuilder()
                        .begin()
                        .append("clientId", clientId)
                        .append("user", username)
                        .append("code", code)
                        .append("date", date)
                        .append("bik", bik)
                        .append("id", id)
                        .end()
                        .toString());
    }

    /**
     * Used when no user or form details are known, so the body carries only clientId and id.
     */
    void messageBox(final String clientId, final String id) {
        log.info("Отправка сообщения: clientId={}; id={}", clientId, id);
        notificationService.sendMessage(NoticeTopic.CORE_MESSAGEBOX,
                new JsonStringBuilder()
                        .begin()
                        .append("clientId", clientId)
                        .append("id", id)
                        .end()
                        .toString());
    }

    /**
     * Map.of rejects null keys and values, so code and date must be non-null, and the int bik is
     * boxed to an Integer. The text and the map carry the same three values.
     */
    void updateFrmStatus(final String code, final String date, final int bik) {
        log.info("Сохранение формы в БД: code={}; date={}; bik={}; key_r=null", code, date, bik);
        notificationService.sendMessage(NoticeTopic.REP_UPDATE, String.format("Форма %s на дату %s КО %s сохранена", code, date, bik), Map.of("code", code, "date", date, "bik", bik));
    }
}
