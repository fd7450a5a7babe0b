package ru.ixravik.delta.foiv.common.service;

public interface WebSocketService {

    /**
     * No checked exception is declared, so callers should check the boolean result.
     */
    boolean sendMessage(String message);

    /**
     * Открыть сессию с web-socket расширения, если ее нет
     */
    void connect();

    /**
     * Закрыть сессию с web-socket расширения
     */
    void disconnect();

}
