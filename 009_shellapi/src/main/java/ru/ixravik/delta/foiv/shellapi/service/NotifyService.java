/*
 * Contract for pushing topic notifications: the sendMessage calls report whether delivery
 * succeeded, while the asyncSendMessage calls return immediately with no result.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.util.Map;

import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;

public interface NotifyService {

    boolean sendMessage(NoticeTopic noticeTopic, String text);
    boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data);

    void asyncSendMessage(NoticeTopic noticeTopic, String text);
    void asyncSendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data);

}
