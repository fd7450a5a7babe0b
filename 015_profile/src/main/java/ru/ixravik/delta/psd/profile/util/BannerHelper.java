/*
 * Adds or removes a message in the shared BannerStorage, then pushes the messages that storage
 * returns for BANNER_MAX_LEN to the UI as a BANNER_CHANGE notice.
 */
package ru.ixravik.delta.psd.profile.util;

import ru.ixravik.delta.common.utulity.BannerMessage;
import ru.ixravik.delta.common.utulity.BannerStorage;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * Изменение сообщений баннера с оповещением UI о новом содержимом баннера.
 */
public class BannerHelper {

    /**
     * Максимальная длина строки баннера
     */
    static final int BANNER_MAX_LEN = 100;

    private BannerHelper() {
    }

    public static void addMessageToBanner(BannerMessage msg, NotificationService notificationService) {
        BannerStorage.addMessage(msg);
        sendBanner(notificationService);
    }

    public static void removeMessageFromBanner(BannerMessage msg, NotificationService notificationService) {
        // The message is removed by its id, so any message object with the same id removes the
        // stored one.
        BannerStorage.removeMessage(msg.getMsgId());
        sendBanner(notificationService);
    }

    /**
     * With a null service the storage still changes but no notice goes out, so the UI keeps the
     * old banner until a later call that has a service.
     */
    private static void sendBanner(NotificationService notificationService) {
        if (notificationService != null) {
            notificationService.sendMessage(NoticeTopic.BANNER_CHANGE, BannerStorage.getMessages(BANNER_MAX_LEN));
        }
    }
}
