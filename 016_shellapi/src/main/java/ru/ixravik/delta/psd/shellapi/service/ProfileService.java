package ru.ixravik.delta.psd.shellapi.service;

import ru.ixravik.delta.psd.shellapi.exception.profile.GetCabinetParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetCatalogParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetEmailParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetUserParamsException;
import ru.ixravik.delta.psd.shellapi.model.profile.Cabinet;
import ru.ixravik.delta.psd.shellapi.model.profile.Catalog;
import ru.ixravik.delta.psd.shellapi.model.profile.Mailbox;
import ru.ixravik.delta.psd.shellapi.model.profile.User;

/**
 * Базовый сервис для работы с профилем пользователя и плагина.
 */
public interface ProfileService {

    /**
     * Получить параметры пользователя.
     */
    User getUserParams() throws GetUserParamsException;

    /**
     * Получить параметры почтового ящика.
     */
    Mailbox getEmailParams() throws GetEmailParamsException;

    /**
     * Получить основные параметры кабинета.
     */
    Cabinet getCabinetParams() throws GetCabinetParamsException;

    /**
     * Получить параметры папок.
     */
    Catalog getCatalogParams() throws GetCatalogParamsException;
}
