/*
 * Deprecated contract for sending a topic notification with text and optional data, returning
 * whether delivery succeeded.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.util.Map;

import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;

@Deprecated
public interface NotificationService {
    boolean sendMessage(NoticeTopic noticeTopic, String text);
    boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data);
}
