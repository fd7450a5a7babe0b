/*
 * Reports the profile state held in the static Storage. When nothing is stored, the status falls
 * back to each StorageItem's default, which is false for both flags.
 */
package ru.ixravik.delta.common.service.impl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.StatusService;
import ru.ixravik.delta.common.storage.Storage;
import ru.ixravik.delta.common.storage.StorageItem;

@Service
public class StatusServiceImpl implements StatusService {

    private static final Logger log = LoggerFactory.getLogger(StatusServiceImpl.class);

    @Override
    public boolean isProfileValid() {
        // The Boolean from getItemElseDef is unboxed here, so a profile that was never set counts
        // as invalid.
        return Storage.getItemElseDef(StorageItem.PROFILE_OK);
    }

    @Override
    public boolean isProfileEdit() {
        return Storage.getItemElseDef(StorageItem.PROFILE_EDIT);
    }

    @Override
    public Map<String, Object> getProfileStatusDesc() {
        boolean ok = isProfileValid();
        String error = ok ? "" : "Профиль содержит некорректные значения параметров";
        // Map.of builds an immutable three-entry map and rejects null values. The error text is
        // therefore never null: it is the empty string when the profile is valid.
        return Map.of("name", "PROFILE_STATUS", "status", ok, "error", error);
    }

}
