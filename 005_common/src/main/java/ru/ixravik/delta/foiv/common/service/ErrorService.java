/*
 * Declares a contract for collecting ErrorMessage objects at a chosen ErrorLevel, switching
 * sending on and off, and keeping profile information keyed by string and refreshed from
 * ProfileUpdateEvent.
 */
package ru.ixravik.delta.foiv.common.service;

import java.util.Map;

import ru.ixravik.delta.foiv.common.dto.ErrorMessage;
import ru.ixravik.delta.foiv.common.enums.ErrorLevel;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateDto;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateEvent;

public interface ErrorService {

    void updateProfileInfo(ProfileUpdateEvent event);
    void setProfileInfo(Map<String, ProfileUpdateDto> profileInfo);

    void enableSend();
    void disableSend();
    void cleanAndEnableSend();
    void sendAndDisableSend();

    void setLevel(ErrorLevel level);

    void addError(ErrorMessage error);

    void checkAndSend();
}
