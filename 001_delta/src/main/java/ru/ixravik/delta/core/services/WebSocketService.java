/*
 * Contract for publishing a notification text under a NoticeTopic, with optional data.
 */
package ru.ixravik.delta.core.services;

import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;

public interface WebSocketService {

    void sendMessage(NoticeTopic topic, String text, String data);

    void sendMessage(NoticeTopic topic, String text);
}
