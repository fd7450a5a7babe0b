package ru.ixravik.delta.psd.shellapi.service;

import java.util.Map;

import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;

/**
 * Класс взаимодействия с REST-сервисом STOMP нотификации порталами
 */
public interface NotificationService {

    /**
     * Отправляет информационное сообщение в сервис STOMP нотификации
     *
     * @param msg информационное сообщение
     * @return true, если уведомление принято
     */
    boolean sendMessage(String msg);

    /**
     * Отправляет уведомление для заданной топики
     *
     * @param noticeTopic {@link NoticeTopic} топика оповещения
     * @param text        текст оповещения
     * @return true, если уведомление принято
     */
    boolean sendMessage(NoticeTopic noticeTopic, String text);

    /**
     * Отправляет уведомление для заданной топики с передачей дополнительных пар (ключ=значение)
     *
     * @param noticeTopic {@link NoticeTopic} топика оповещения
     * @param text        текст оповещения
     * @param data        мапа дополнительных параметров
     * @return true, если уведомление принято
     */
    boolean sendMessage(NoticeTopic noticeTopic, String text, Map<String, Object> data);
}
