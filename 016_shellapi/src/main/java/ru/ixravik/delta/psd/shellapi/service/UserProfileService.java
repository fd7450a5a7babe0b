/*
 * Declares four parameterless lookups of the current profile's user, mailbox, cabinet and catalog
 * settings. Each lookup reports failure through its own checked exception, so callers can tell
 * which lookup failed.
 */
package ru.ixravik.delta.psd.shellapi.service;

import ru.ixravik.delta.psd.shellapi.exception.profile.GetCabinetParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetCatalogParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetEmailParamsException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetUserParamsException;
import ru.ixravik.delta.psd.shellapi.model.profile.Cabinet;
import ru.ixravik.delta.psd.shellapi.model.profile.Catalog;
import ru.ixravik.delta.psd.shellapi.model.profile.Mailbox;
import ru.ixravik.delta.psd.shellapi.model.profile.User;

public interface UserProfileService {

    /**
     * The implementation below throws this both when the HTTP call fails and when the service
     * answers with no data or a non-zero result code.
     */
    User getUserParams() throws GetUserParamsException;

    Mailbox getEmailParams() throws GetEmailParamsException;

    Cabinet getCabinetParams() throws GetCabinetParamsException;

    Catalog getCatalogParams() throws GetCatalogParamsException;
}
