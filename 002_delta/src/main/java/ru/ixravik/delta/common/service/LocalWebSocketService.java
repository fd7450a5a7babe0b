package ru.ixravik.delta.common.service;

/**
 * Сервис подключения к локальному socket автоматизируемого приложения
 * сообщения в socket полностью синхронизированы, т.е. отправляются строго последовательно созданной сессией stomp (stompSession)
 */
public interface LocalWebSocketService {
    /**
     * Отправка сообщения в веб-сокет
     */
    boolean sendMessage(String message);
}
