package ru.ixravik.delta.psd.shellapi.service;

import java.util.List;

import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.Event;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;

/**
 * Класс взаимодействия с БД журналирования плагина "Отчетность КО"
 */
public interface LoggerService {
    /**
     * Сохраняет в БД журнала информацию о начале обработки действия плагина.
     *
     * @param action {@link PluginActions} код действия плагина
     * @return id созданной записи журнала
     */
    Long logActionBeginL(PluginActions action);

    /**
     * Сохраняет в БД журнала информацию о начале обработки действия плагина с указанием информационного сообщения.
     *
     * @param action {@link PluginActions} код действия плагина
     * @param msg    информационное сообщение
     * @return id созданной записи журнала
     */
    Long logActionBeginL(PluginActions action, String msg);

    /**
     * Сохраняет в БД журнала информацию об окончании обработки действия плагина.
     *
     * @param actionId    id записи в журнале о начале обработки действия плагина,
     *                    полученный ранее от метода {@link LoggerService#logActionBeginL(PluginActions, String)}
     * @param msg         информационное сообщение
     * @param actionState {@link ActionStates} код статуса завершения обработки действия
     * @return true, если запись прошла успешно
     */
    boolean logActionEnd(Long actionId, String msg, ActionStates actionState);

    /**
     * Сохраняет в БД журнала информацию о входящем сообщении для обработки.
     *
     * @param actionId   id записи в журнале о начале обработки действия плагина,
     *                   полученный ранее от метода {@link LoggerService#logActionBeginL(PluginActions, String)}
     * @param msg        текст сообщения
     * @param source     наименование источника сообщения
     * @param eventState {@link EventStates} код статуса обработки сообщения
     * @return true, если запись прошла успешно
     */
    boolean logEvent(Long actionId, String msg, String source, EventStates eventState);

    /**
     * Сохраняет в БД журнала информацию о списке входящих сообщений для обработки.
     *
     * @param actionId id записи в журнале о начале обработки действия плагина,
     *                 полученный ранее от метода {@link LoggerService#logActionBeginL(PluginActions, String)}
     * @param events   список сообщений для обработки
     * @return true, если запись прошла успешно
     */
    boolean logEventList(Long actionId, List<Event> events);

    /**
     * Сохраняет в БД журнала информацию о начале обработки действия плагина в возвращаемом методом идентификаторе.
     *
     * @param action {@link PluginActions} код действия плагина
     * @param msg    информационное сообщение
     * @return идентификатор записи в журнале
     * @throws LogActionBeginException в случае ошибки вначале действия
     */
    long logActionBegin(PluginActions action, String msg) throws LogActionBeginException;

    /**
     * Сохраняет в БД журнала информацию о начале обработки действия плагина в возвращаемом методом идентификаторе.
     *
     * @param action {@link PluginActions} код действия плагина
     * @return идентификатор записи в журнале
     * @throws LogActionBeginException в случае ошибки вначале действия
     */
    long logActionBegin(PluginActions action) throws LogActionBeginException;

    /**
     * Сохраняет в БД журнала информацию об окончании обработки действия плагина.
     *
     * @param actionId    id записи в журнале о начале обработки действия плагина,
     *                    полученный ранее от методов
     *                    {@link LoggerService#logActionBegin(PluginActions)}
     *                    или
     *                    {@link LoggerService#logActionBegin(PluginActions, String)}
     * @param msg         информационное сообщение
     * @param actionState {@link ActionStates} код статуса завершения обработки действия
     * @return true, если запись прошла успешно
     */
    boolean logActionEnd(long actionId, String msg, ActionStates actionState);

    /**
     * Сохраняет в БД журнала информацию о входящем сообщении для обработки.
     *
     * @param actionId   id записи в журнале о начале обработки действия плагина,
     *                   полученный ранее от методов
     *                   {@link LoggerService#logActionBegin(PluginActions)}
     *                   или
     *                   {@link LoggerService#logActionBegin(PluginActions, String)}
     * @param msg        текст сообщения
     * @param source     наименование источника сообщения
     * @param eventState {@link EventStates} код статуса обработки сообщения
     * @return true, если запись прошла успешно
     */
    boolean logEvent(long actionId, String msg, String source, EventStates eventState);

    /**
     * Сохраняет в БД журнала информацию о списке входящих сообщений для обработки.
     *
     * @param actionId id записи в журнале о начале обработки действия плагина,
     *                 полученный ранее от методов
     *                 {@link LoggerService#logActionBegin(PluginActions)}
     *                 или
     *                 {@link LoggerService#logActionBegin(PluginActions, String)}
     * @param events   список сообщений для обработки
     * @return true, если запись прошла успешно
     */
    boolean logEventList(long actionId, List<Event> events);
}
