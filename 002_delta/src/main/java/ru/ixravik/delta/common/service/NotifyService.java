package ru.ixravik.delta.common.service;

import java.util.Map;

import ru.ixravik.delta.common.dto.NoticeTopic;

/**
 * Sends notices through the local web socket. The result is true only if the socket send
 * succeeded.
 */
public interface NotifyService {

    /**
     * Отправка сообщения в веб-сокет без дополнительной информации
     * @param noticeTopic - тип сообщения
     * @param text - текст сообщения
     */
    boolean sendMessage(NoticeTopic noticeTopic, String text);
    /**
     * Отправка сообщения в сокет
     * @param noticeTopic - тип сообщения
     * @param text - текст сообщения
     * @param addData - дополнительные данные
     */
    boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> addData);
}
